/*
 * Check action; equals Action.CHECK since equality compares class and name.
 */
package org.ozsoft.texasholdem.actions;

public class CheckAction extends Action {

    public CheckAction() {
        super("Check", 0);
    }
}
