/*
 * Big blind posting; the constructor fixes its amount at zero.
 */
package org.ozsoft.texasholdem.actions;

public class BigBlindAction extends Action {

    public BigBlindAction() {
        super("Big blind", 0);
    }
}
