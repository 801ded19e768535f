package org.ozsoft.texasholdem.actions;

import java.io.Serializable;

/**
 * A player's action. Actions of the same kind are equal whatever their amount, so a set of allowed
 * actions answers contains() for any bet or raise, also after it went through serialization.
 */
public class Action implements Serializable {

    public static final Action ALL_IN = new AllInAction(0);
    public static final Action BET = new BetAction(0);
    public static final Action CALL = new CallAction();
    public static final Action CHECK = new CheckAction();
    public static final Action CONTINUE = new Action("Continue", 0);
    public static final Action FOLD = new FoldAction();
    public static final Action RAISE = new RaiseAction(0);

    private final String name;

    private final int amount;

    protected Action(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    /**
     * The chips the player adds with this action.
     */
    public int getAmount() {
        return amount;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((Action) obj).name.equals(name);
    }

    @Override
    public String toString() {
        return amount > 0 ? name + " " + amount : name;
    }
}
