/*
 * Plays one seat for the table rules tests. act hands out queued answers first, then checks when
 * checking is allowed and calls otherwise, and every call records the allowed set and its four
 * numbers. Hand-start, action and update callbacks are logged as strings in events, while
 * handFinished stores the winners and the player count and releases a permit. The callbacks that
 * keep state are synchronized, so the thread calling them and a test reading the lists see the
 * same state.
 */
package org.ozsoft.texasholdem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.ozsoft.texasholdem.actions.Action;

/**
 * A player's client for the rules tests: it answers with the actions it is given, then checks or
 * calls, and keeps what the table told it.
 */
class ScriptedClient implements Client {

    final Deque<Action> answers = new ArrayDeque<Action>();
    final List<String> events = new ArrayList<String>();
    final List<Set<Action>> allowed = new ArrayList<Set<Action>>();
    final List<int[]> actArguments = new ArrayList<int[]>();
    /**
     * One permit per finished hand, so a test can acquire permits to wait for a given number of
     * hands.
     */
    final Semaphore handsFinished = new Semaphore(0);
    Map<HandValue, Map<String, Integer>> winners;
    int remaining;

    /**
     * Appends to the queue and returns this, so calls can be chained.
     */
    ScriptedClient answer(Action... actions) {
        answers.addAll(Arrays.asList(actions));
        return this;
    }

    @Override
    public synchronized Action act(int bigBlind, int minBet, int currentBet, int cash, Set<Action> allowedActions) {
        allowed.add(allowedActions);
        // Stored in act's parameter order: big blind, minimum bet, current bet, cash.
        actArguments.add(new int[] {bigBlind, minBet, currentBet, cash});
        if (!answers.isEmpty())
            return answers.poll();
        return allowedActions.contains(Action.CHECK) ? Action.CHECK : Action.CALL;
    }

    @Override
    public synchronized void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount) {
        this.winners = winners;
        this.remaining = remainingPlayerCount;
        handsFinished.release();
    }

    @Override
    public synchronized void playerActed(Player player) {
        events.add(player.getName() + ":" + player.getAction() + ":" + player.getBet());
    }

    @Override
    public synchronized void playerUpdated(Player player) {
        events.add("updated " + player.getName() + ":" + player.getCards().length + ":" + player.isHasHandCards());
    }

    @Override
    public synchronized void handStarted(Player dealer) {
        events.add("dealer " + dealer.getName());
    }

    @Override
    public synchronized void roundFinished() {
        events.add("round finished");
    }

    @Override
    public void messageReceived(String message) {
    }

    @Override
    public void joinedTable(TableType type, int bigBlind, int buyIn, List<Player> players) {
    }

    @Override
    public void actorRotated(Player actor) {
    }

    @Override
    public void boardUpdated(List<Card> board, int bet, int pot) {
    }

    @Override
    public void cardsDealt() {
    }
}
