/*
 * Call action; amount zero, so toString prints just the name.
 */
package org.ozsoft.texasholdem.actions;

public class CallAction extends Action {

    public CallAction() {
        super("Call", 0);
    }
}
