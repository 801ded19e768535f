/*
 * All-in action; equal to Action.ALL_IN whatever amount it carries.
 */
package org.ozsoft.texasholdem.actions;

public class AllInAction extends Action {

    public AllInAction(int amount) {
        super("All-in", amount);
    }
}
