/*
 * Builds every suit and rank pair afresh on each shuffle, orders them with SecureRandom, and deals
 * from the end of the list.
 */
package org.ozsoft.texasholdem.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.IDeck;

/**
 * A standard deck of 52 cards.
 */
public class Deck implements IDeck {

    private final List<Card> cards = new ArrayList<Card>();

    private final Random random = new SecureRandom();

    @Override
    public void shuffle() {
        // Clearing first makes each shuffle a full new deck, however many cards were dealt before.
        cards.clear();
        for (int suit = 0; suit < Card.NO_OF_SUITS; suit++) {
            for (int rank = 0; rank < Card.NO_OF_RANKS; rank++) {
                cards.add(new Card(rank, suit));
            }
        }
        Collections.shuffle(cards, random);
    }

    @Override
    public Card deal() {
        // Taking the last element needs no shifting; dealing from an empty deck throws
        // IndexOutOfBoundsException, so shuffle must come first.
        return cards.remove(cards.size() - 1);
    }
}
