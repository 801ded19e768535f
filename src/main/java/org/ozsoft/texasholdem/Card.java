package org.ozsoft.texasholdem;

import java.io.Serializable;

/**
 * A playing card. Ranks run from 0 (deuce) to 12 (ace); toString() gives names such as "As" or
 * "Td", which are also the names of the card images.
 */
public class Card implements Serializable {

    public static final int NO_OF_RANKS = 13;
    public static final int NO_OF_SUITS = 4;

    public static final int ACE = 12;

    private static final String RANKS = "23456789TJQKA";
    private static final String SUITS = "cdhs";

    private final int rank;
    private final int suit;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    public int getRank() {
        return rank;
    }

    public int getSuit() {
        return suit;
    }

    @Override
    public int hashCode() {
        return rank * NO_OF_SUITS + suit;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Card && ((Card) obj).rank == rank && ((Card) obj).suit == suit;
    }

    @Override
    public String toString() {
        return "" + RANKS.charAt(rank) + SUITS.charAt(suit);
    }
}
