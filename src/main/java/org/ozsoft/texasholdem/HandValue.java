package org.ozsoft.texasholdem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The value of the best five cards out of a player's hand and the board. Values compare by type
 * first, then by the ranks that decide between hands of that type (kickers included); equal values
 * are equal, so players who split a pot share one key.
 */
public class HandValue implements Serializable, Comparable<HandValue> {

    private final HandValueType type;

    private final long value;

    /**
     * The value of a pot won without a showdown.
     */
    public HandValue() {
        this(HandValueType.ANONYMOUS, 0);
    }

    /**
     * Evaluates the best five of the given cards (five to seven).
     */
    public HandValue(List<Card> cards) {
        HandValue best = null;
        int n = cards.size();
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    for (int d = c + 1; d < n; d++)
                        for (int e = d + 1; e < n; e++) {
                            HandValue v = evaluate(cards.get(a), cards.get(b), cards.get(c), cards.get(d), cards.get(e));
                            if (best == null || v.compareTo(best) > 0)
                                best = v;
                        }
        this.type = best.type;
        this.value = best.value;
    }

    private HandValue(HandValueType type, long value) {
        this.type = type;
        this.value = value;
    }

    private static HandValue evaluate(Card... five) {
        int[] counts = new int[Card.NO_OF_RANKS];
        boolean flush = true;
        for (Card card : five) {
            counts[card.getRank()]++;
            flush &= card.getSuit() == five[0].getSuit();
        }
        // ranks ordered by how often they occur, then by rank, highest first
        Integer[] ranks = new Integer[5];
        int k = 0;
        for (int count = 4; count > 0; count--)
            for (int rank = Card.ACE; rank >= 0; rank--)
                if (counts[rank] == count)
                    for (int i = 0; i < count; i++)
                        ranks[k++] = rank;

        int straightHigh = -1;
        if (counts[ranks[0]] == 1) {
            if (ranks[0] - ranks[4] == 4)
                straightHigh = ranks[0];
            else if (ranks[0] == Card.ACE && ranks[1] == 3)
                straightHigh = 3; // the wheel, A-2-3-4-5, is a five-high straight
        }

        HandValueType type;
        if (straightHigh >= 0 && flush)
            type = straightHigh == Card.ACE ? HandValueType.ROYAL_FLUSH : HandValueType.STRAIGHT_FLUSH;
        else if (counts[ranks[0]] == 4)
            type = HandValueType.FOUR_OF_A_KIND;
        else if (counts[ranks[0]] == 3 && counts[ranks[3]] == 2)
            type = HandValueType.FULL_HOUSE;
        else if (flush)
            type = HandValueType.FLUSH;
        else if (straightHigh >= 0)
            type = HandValueType.STRAIGHT;
        else if (counts[ranks[0]] == 3)
            type = HandValueType.THREE_OF_A_KIND;
        else if (counts[ranks[0]] == 2 && counts[ranks[2]] == 2)
            type = HandValueType.TWO_PAIRS;
        else if (counts[ranks[0]] == 2)
            type = HandValueType.ONE_PAIR;
        else
            type = HandValueType.HIGH_CARD;

        if (straightHigh >= 0)
            Arrays.fill(ranks, straightHigh);
        long value = type.ordinal();
        for (int rank : ranks)
            value = value * 16 + rank;
        return new HandValue(type, value);
    }

    public HandValueType getType() {
        return type;
    }

    public String getDescription() {
        return type.getDescription();
    }

    @Override
    public int compareTo(HandValue other) {
        return Long.compare(value, other.value);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HandValue && ((HandValue) obj).value == value;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
