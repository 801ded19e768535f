/*
 * Raise action; any amount still equals Action.RAISE in allowed sets.
 */
package org.ozsoft.texasholdem.actions;

public class RaiseAction extends Action {

    public RaiseAction(int amount) {
        super("Raise", amount);
    }
}
