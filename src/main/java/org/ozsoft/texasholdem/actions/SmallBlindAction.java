/*
 * Small blind posting; amount fixed at zero, compared by class.
 */
package org.ozsoft.texasholdem.actions;

public class SmallBlindAction extends Action {

    public SmallBlindAction() {
        super("Small blind", 0);
    }
}
