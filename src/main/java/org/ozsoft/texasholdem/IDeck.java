package org.ozsoft.texasholdem;

/**
 * The deck a table deals from; shuffle puts all 52 cards back in random order.
 */
public interface IDeck {

    void shuffle();

    Card deal();
}
