/*
 * Bet action; compares equal to Action.BET regardless of its amount.
 */
package org.ozsoft.texasholdem.actions;

public class BetAction extends Action {

    public BetAction(int amount) {
        super("Bet", amount);
    }
}
