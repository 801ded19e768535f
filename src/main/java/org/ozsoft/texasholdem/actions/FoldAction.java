/*
 * Fold action; carries no chips, equal to Action.FOLD by kind.
 */
package org.ozsoft.texasholdem.actions;

public class FoldAction extends Action {

    public FoldAction() {
        super("Fold", 0);
    }
}
