package org.ozsoft.texasholdem;

import java.io.Serializable;

import org.ozsoft.texasholdem.actions.Action;

/**
 * A player at the table. Copies of it travel to the clients; a copy may hide the hand cards, which
 * then still counts as holding them (isHasHandCards).
 */
public class Player implements Serializable {

    private final String name;

    private transient Client client;

    private int cash;

    /** What the player has put in during the current betting round. */
    private int bet;

    private Action action;

    private Card[] cards = new Card[0];

    private boolean hasHandCards;

    private boolean showing;

    public Player(String name, int cash, Client client) {
        this.name = name;
        this.cash = cash;
        this.client = client;
    }

    public String getName() {
        return name;
    }

    public Client getClient() {
        return client;
    }

    public int getCash() {
        return cash;
    }

    public int getBet() {
        return bet;
    }

    public Action getAction() {
        return action;
    }

    public Card[] getCards() {
        return cards;
    }

    public boolean hasCards() {
        return cards.length > 0;
    }

    public boolean isHasHandCards() {
        return hasHandCards;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Gives the player new cash and clears everything of the last hand.
     */
    public void reset(int cash) {
        this.cash = cash;
        resetHand();
    }

    /**
     * Copies this player's state into target.
     */
    public void update(Player target) {
        target.cash = cash;
        target.bet = bet;
        target.action = action;
        target.cards = cards;
        target.hasHandCards = hasHandCards;
        target.showing = showing;
    }

    void resetHand() {
        bet = 0;
        action = null;
        cards = new Card[0];
        hasHandCards = false;
        showing = false;
    }

    void setCards(Card[] cards) {
        this.cards = cards;
        this.hasHandCards = cards.length > 0;
    }

    void setAction(Action action) {
        this.action = action;
    }

    void resetBet() {
        bet = 0;
    }

    void setCash(int cash) {
        this.cash = cash;
    }

    /**
     * Moves chips from the player's cash to the bet; never more than the cash.
     */
    int pay(int amount) {
        amount = Math.min(amount, cash);
        cash -= amount;
        bet += amount;
        return amount;
    }

    void win(int amount) {
        cash += amount;
    }

    /**
     * A copy for the clients: with the hand cards only when withCards is set.
     */
    Player copy(boolean withCards) {
        Player copy = new Player(name, cash, null);
        update(copy);
        if (!withCards)
            copy.cards = new Card[0];
        return copy;
    }
}
