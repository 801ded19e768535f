package org.ozsoft.texasholdem;

/**
 * The kinds of poker hands from worst to best; ANONYMOUS stands for a pot won without a showdown.
 */
public enum HandValueType {

    ANONYMOUS(""),
    HIGH_CARD("High Card"),
    ONE_PAIR("One Pair"),
    TWO_PAIRS("Two Pairs"),
    THREE_OF_A_KIND("Three of a Kind"),
    STRAIGHT("Straight"),
    FLUSH("Flush"),
    FULL_HOUSE("Full House"),
    FOUR_OF_A_KIND("Four of a Kind"),
    STRAIGHT_FLUSH("Straight Flush"),
    ROYAL_FLUSH("Royal Flush");

    private final String description;

    HandValueType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
