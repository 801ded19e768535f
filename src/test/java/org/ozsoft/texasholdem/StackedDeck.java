package org.ozsoft.texasholdem;

import java.util.ArrayList;
import java.util.List;

/**
 * Deals the cards a test names, in order: two for each player in seating order, then the board.
 */
class StackedDeck implements IDeck {

    static final String RANKS = "23456789TJQKA";
    static final String SUITS = "cdhs";

    private final List<Card> cards = new ArrayList<Card>();
    private int next;

    static List<Card> cards(String names) {
        List<Card> cards = new ArrayList<Card>();
        for (String name : names.split(" "))
            cards.add(new Card(RANKS.indexOf(name.charAt(0)), SUITS.indexOf(name.charAt(1))));
        return cards;
    }

    void stack(String names) {
        cards.clear();
        cards.addAll(cards(names));
    }

    @Override
    public void shuffle() {
        next = 0;
    }

    @Override
    public Card deal() {
        return cards.get(next++);
    }
}
