/*
 * Tests poker rules, first by ranking hands with HandValue and then by playing whole hands on a
 * Table. In those hands the cards come from one StackedDeck registered under IDeck, and each
 * player's moves come from a ScriptedClient. Each table test stacks the deck before seat builds
 * and starts the table. It then blocks in awaitHand until a hand ends and checks the client's
 * recorded events, allowed action sets, act arguments, winners and the players' cash. stopTable
 * interrupts whatever table the test left behind.
 */
package org.ozsoft.texasholdem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britevio.f2fpoker.core.DependencyContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.ozsoft.texasholdem.actions.Action;
import org.ozsoft.texasholdem.actions.BetAction;
import org.ozsoft.texasholdem.actions.RaiseAction;

public class TableRulesTest {

    /**
     * One deck instance serves every test, so each table test re-stacks it instead of registering
     * a new one.
     */
    private static final StackedDeck DECK = new StackedDeck();

    static {
        DependencyContainer.getInstance().register(IDeck.class, DECK);
    }

    private Table table;

    /**
     * Player names follow seat order, so index 0 is "A" and 2 is "C", and cash[i] belongs to
     * clients[i]. The events asserted below show this table posting blinds of 10 and 20. The table
     * is kept in the field so stopTable can reach it.
     */
    private Player[] seat(int[] cash, ScriptedClient... clients) {
        table = new Table(TableType.NO_LIMIT, 20);
        Player[] players = new Player[clients.length];
        for (int i = 0; i < clients.length; i++) {
            players[i] = new Player("" + (char) ('A' + i), cash[i], clients[i]);
            table.addPlayer(players[i]);
        }
        table.start();
        return players;
    }

    /**
     * Waits at most 10 seconds for the client's handsFinished, so a stuck table fails the test
     * instead of hanging it; call it once per hand played.
     */
    private static void awaitHand(ScriptedClient client) throws InterruptedException {
        assertTrue("hand finished", client.handsFinished.tryAcquire(10, TimeUnit.SECONDS));
    }

    /**
     * Merges every pot's name-to-amount map into one; putAll keeps only the last amount when one
     * name won more than one pot.
     */
    private static Map<String, Integer> winnings(ScriptedClient client) {
        Map<String, Integer> all = new HashMap<String, Integer>();
        for (Map<String, Integer> names : client.winners.values())
            all.putAll(names);
        return all;
    }

    @After
    public void stopTable() {
        // The table is null when a test never seats anyone, as in the hand-ranking test.
        if (table != null)
            table.interrupt();
    }

    @Test
    public void handValuesRankTypesAndKickers() {
        HandValue acesKingKicker = new HandValue(StackedDeck.cards("As Ad Kc 7h 5s 3d 2c"));
        HandValue acesQueenKicker = new HandValue(StackedDeck.cards("Ah Ac Qc 7d 5h 3s 2d"));
        assertEquals(HandValueType.ONE_PAIR, acesKingKicker.getType());
        assertTrue(acesKingKicker.compareTo(acesQueenKicker) > 0);

        // The ace-low straight ranks below the six-high one, so the ace counts as low here.
        HandValue wheel = new HandValue(StackedDeck.cards("Ah 2c 3d 4s 5h 9c Kd"));
        HandValue sixHigh = new HandValue(StackedDeck.cards("2c 3d 4s 5h 6c 9d Kh"));
        assertEquals(HandValueType.STRAIGHT, wheel.getType());
        assertTrue(sixHigh.compareTo(wheel) > 0);

        HandValue flush = new HandValue(StackedDeck.cards("2h 7h 9h Jh 4h Ac Kd"));
        HandValue fullHouse = new HandValue(StackedDeck.cards("2h 2c 2d Jh Jc 5s 9d"));
        assertTrue(flush.compareTo(sixHigh) > 0);
        assertTrue(fullHouse.compareTo(flush) > 0);
        assertEquals(HandValueType.ROYAL_FLUSH, new HandValue(StackedDeck.cards("Ts Js Qs Ks As 2c 3c")).getType());

        // the best two pairs take the best kicker, not the third pair
        HandValue twoPairs = new HandValue(StackedDeck.cards("Ks Kd 2c 2d 3h 3s 9c"));
        assertEquals(HandValueType.TWO_PAIRS, twoPairs.getType());
        assertTrue(twoPairs.compareTo(new HandValue(StackedDeck.cards("Kh Kc 3c 3d 8h 2s 2h"))) > 0);

        // hands that play the same five cards are one value
        HandValue first = new HandValue(StackedDeck.cards("2c 3d As Kd Qc Jh 9s"));
        HandValue second = new HandValue(StackedDeck.cards("2h 3s As Kd Qc Jh 9s"));
        assertEquals(first, second);
        assertEquals(1, new HashSet<HandValue>(Arrays.asList(first, second)).size());
    }

    @Test
    public void headsUpTheDealerPostsTheSmallBlindAndTheRoundEndsWhenOneHasAllTheCash() throws Exception {
        DECK.stack("2c 7d Ah Ad 3s 8c 9h Js 4d");
        ScriptedClient a = new ScriptedClient().answer(Action.FOLD);
        ScriptedClient b = new ScriptedClient().answer(new RaiseAction(5000));
        Player[] players = seat(new int[] {1000, 1000}, a, b);

        // first hand: A deals and posts the small blind, then folds to B's big blind
        awaitHand(a);
        assertTrue(a.events.containsAll(Arrays.asList("dealer A", "A:Small blind:10", "B:Big blind:20")));
        // A owes 10 to call: the big blind of 20 minus A's own small blind of 10.
        assertEquals(10, a.actArguments.get(0)[2]);
        assertEquals(HandValueType.ANONYMOUS, a.winners.keySet().iterator().next().getType());
        // B takes 30, A's 10 plus B's own 20, leaving A with 1000 - 10 = 990.
        assertEquals(Collections.singletonMap("B", 30), winnings(a));
        assertEquals(990, players[0].getCash());

        // second hand: the button moves to B; B goes all-in, A can only fold or call
        table.startNextHand();
        awaitHand(a);
        // B goes all-in for 1010 because it ended hand one at 1000 - 20 + 30.
        assertTrue(b.events.contains("B:All-in 1010:1010"));
        assertEquals(new HashSet<Action>(Arrays.asList(Action.FOLD, Action.CALL)), a.allowed.get(1));
        assertEquals(0, players[0].getCash());
        assertEquals(2000, players[1].getCash());
        assertEquals(1, a.remaining);

        // With all the cash in one player's hands, the table's thread should end by itself within
        // 10 seconds.
        table.join(10000);
        assertFalse(table.threadRunning());
        assertTrue(a.events.contains("round finished"));
        assertTrue(b.events.contains("round finished"));
    }

    @Test
    public void allowedActionsAndMinimumBetsAndRaises() throws Exception {
        DECK.stack("2c 7d Ah Ad Kh Kd 3s 8c 9h Js 4d");
        // A raises too little; C first answers with a check it may not make
        ScriptedClient a = new ScriptedClient().answer(new RaiseAction(25), new RaiseAction(5000));
        ScriptedClient b = new ScriptedClient().answer(Action.FOLD);
        ScriptedClient c = new ScriptedClient().answer(Action.CHECK, Action.CALL, new BetAction(5), Action.CALL);
        Player[] players = seat(new int[] {1000, 1000, 1000}, a, b, c);
        awaitHand(a);

        assertEquals(new HashSet<Action>(Arrays.asList(Action.FOLD, Action.CALL, Action.RAISE)), a.allowed.get(0));
        assertEquals(20, a.actArguments.get(0)[2]);
        // A asked to raise by 25 and the event shows 40, so a raise below the minimum is lifted
        // rather than refused.
        assertTrue(a.events.contains("A:Raise 40:40"));
        // the check was not allowed, so C was asked again
        assertEquals(a.allowed.get(0), c.allowed.get(0));
        // Two identical argument arrays mean C was asked the same question again after its refused
        // check.
        assertEquals(2, countCalls(c, 0));
        assertEquals(new HashSet<Action>(Arrays.asList(Action.CHECK, Action.BET)), c.allowed.get(2));
        // C's bet of 5 is recorded as 20, the big blind.
        assertTrue(a.events.contains("C:Bet 20:20"));
        assertTrue(a.events.contains("A:All-in 960:960"));
        // calling takes all of C's cash, so C may not raise
        assertEquals(new HashSet<Action>(Arrays.asList(Action.FOLD, Action.CALL)), c.allowed.get(3));
        assertTrue(a.events.contains("C:All-in 960:960"));
        // 2010 is A's 1000 plus C's 1000 plus the 10 small blind B lost by folding.
        assertEquals(Collections.singletonMap("C", 2010), winnings(a));
        assertEquals(990, players[1].getCash());
    }

    /**
     * Counts every turn whose arguments equal the given turn's, including that turn itself, so a
     * recorded turn gives at least 1.
     */
    private static int countCalls(ScriptedClient client, int turn) {
        int calls = 0;
        for (int[] arguments : client.actArguments)
            if (Arrays.equals(arguments, client.actArguments.get(turn)))
                calls++;
        return calls;
    }

    @Test
    public void equalHandsSplitThePot() throws Exception {
        DECK.stack("2c 3d 2h 3s As Kd Qc Jh 9s");
        ScriptedClient a = new ScriptedClient();
        ScriptedClient b = new ScriptedClient();
        Player[] players = seat(new int[] {1000, 1000}, a, b);
        awaitHand(a);

        assertEquals(1, a.winners.size());
        Map<String, Integer> split = new HashMap<String, Integer>();
        split.put("A", 20);
        split.put("B", 20);
        assertEquals(split, a.winners.values().iterator().next());
        // Both players play the board's ace-high five cards, so each takes back the 20 it put in
        // and stays at 1000.
        assertEquals(1000, players[0].getCash());
        assertEquals(1000, players[1].getCash());
    }

    @Test
    public void anAllInPlayerWinsOnlyThePotItTookPartIn() throws Exception {
        DECK.stack("Ah Ad Kh Kd 2c 7d 3s 8c 9h Js 4d");
        ScriptedClient a = new ScriptedClient().answer(new RaiseAction(100));
        ScriptedClient b = new ScriptedClient();
        ScriptedClient c = new ScriptedClient().answer(new RaiseAction(280));
        Player[] players = seat(new int[] {100, 1000, 1000}, a, b, c);
        awaitHand(a);

        // A's 100 caps the main pot at 300, 100 from each player, which A wins. B and C each add
        // 200 more to a 400 side pot that B wins: 1000 - 300 + 400 = 1100 for B and 1000 - 300 =
        // 700 for C.
        assertEquals(2, a.winners.size());
        assertEquals(300, (int) winnings(a).get("A"));
        assertEquals(400, (int) winnings(a).get("B"));
        assertEquals(300, players[0].getCash());
        assertEquals(1100, players[1].getCash());
        assertEquals(700, players[2].getCash());
    }
}
