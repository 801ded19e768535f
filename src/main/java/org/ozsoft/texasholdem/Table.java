/*
 * Runs a no-limit hold'em game on its own thread: run sends each client the seating, then loops
 * playHand, save and waitForNextHand while two or more players have chips. Each hand resets the
 * players, moves the button, posts the blinds, deals from the IDeck in the DependencyContainer,
 * runs up to four betting rounds, and has finishHand split the pot into side pots by contribution.
 * Each change goes to every seated client as that viewer's copy, which hides cards not its own or
 * shown. startNextHand, interrupt, removePlayer, refreshPlayerClient and requestAction reach the
 * table from other threads, and the player lists are copy-on-write and actor, running and stopped
 * volatile.
 */
package org.ozsoft.texasholdem;

import com.britevio.f2fpoker.clients.RemoteDeviceClient;
import com.britevio.f2fpoker.communication.DeviceMessage;
import com.britevio.f2fpoker.communication.MessageType;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.Tuples;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;
import com.britevio.f2fpoker.core.interfaces.IRestorable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ozsoft.texasholdem.actions.Action;
import org.ozsoft.texasholdem.actions.AllInAction;
import org.ozsoft.texasholdem.actions.BetAction;
import org.ozsoft.texasholdem.actions.BigBlindAction;
import org.ozsoft.texasholdem.actions.CallAction;
import org.ozsoft.texasholdem.actions.FoldAction;
import org.ozsoft.texasholdem.actions.RaiseAction;
import org.ozsoft.texasholdem.actions.SmallBlindAction;

/**
 * A no-limit Texas hold'em table. Its thread plays hands while two or more players have cash: the
 * first hand starts at once, each further one on startNextHand(). Every player's client is told
 * what happens, and the player in turn is asked for an action through its client.
 */
public class Table extends Thread implements IRestorable {

    /** The table whose thread runs now, if any. */
    public static Table runningInstance;

    /**
     * Only handed on to clients through joinedTable.
     */
    private final TableType tableType;

    /**
     * The big blind of the hand in play; playHand copies nextBigBlind into it when a hand starts,
     * so setBigBlind never changes a hand that is already running.
     */
    private int bigBlind;

    /** The big blind from the next hand on. */
    private int nextBigBlind;

    /**
     * The largest cash among the players added, sent to clients as the buy-in; players added with
     * 500 and 1000 give 1000.
     */
    private int buyIn;

    /** The seated players, in seating order. */
    private final List<Player> players = new CopyOnWriteArrayList<Player>();

    /** The players still in the current hand. */
    private final List<Player> activePlayers = new CopyOnWriteArrayList<Player>();

    /**
     * The community cards dealt so far, zero to five; clients only get copies of this list.
     */
    private final List<Card> board = new ArrayList<Card>();

    /** What each player has put into the pot during the current hand. */
    private final Map<Player, Integer> contributions = new HashMap<Player, Integer>();

    /**
     * Index in players of the button; -1 before the first hand, so the first move lands on seat 0
     * or the first seat with cash after it.
     */
    private int dealerPosition = -1;

    /**
     * The player in turn; null before the first turn of the first hand and after each hand's last
     * betting round.
     */
    private volatile Player actor;

    /** The highest bet of the current betting round. */
    private int bet;

    /** The last bet or raise of the current betting round. */
    private int minRaise;

    /**
     * All chips paid in during this hand, across every side pot.
     */
    private int pot;

    /**
     * True from the start of run until its finally block, however run ends.
     */
    private volatile boolean running;

    /**
     * Set only by interrupt; checkStopped turns it into an InterruptedException around each client
     * act call and after waiting for the next hand.
     */
    private volatile boolean stopped;

    /**
     * Guarded by handMonitor; it stays set when startNextHand comes before the table starts to
     * wait, so that request is kept.
     */
    private boolean nextHandRequested;

    private final Object handMonitor = new Object();

    /**
     * The current and the next big blind both start at the given value.
     */
    public Table(TableType tableType, int bigBlind) {
        this.tableType = tableType;
        this.bigBlind = bigBlind;
        this.nextBigBlind = bigBlind;
    }

    /**
     * Seats the player at the end of the seating order and raises the buy-in to the player's cash
     * if that is larger.
     */
    public void addPlayer(Player player) {
        players.add(player);
        buyIn = Math.max(buyIn, player.getCash());
    }

    /**
     * Only the next hand uses the new blind, and save stores this value.
     */
    public void setBigBlind(int bigBlind) {
        this.nextBigBlind = bigBlind;
    }

    public boolean threadRunning() {
        return running;
    }

    /**
     * Sets the flag under handMonitor before notifying, so a call made before waitForNextHand
     * starts waiting still lets the next hand through.
     */
    public void startNextHand() {
        synchronized (handMonitor) {
            nextHandRequested = true;
            handMonitor.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        // Sets stopped before the thread interrupt, so the table thread sees the stop both when it
        // is woken from wait and at its next checkStopped.
        stopped = true;
        super.interrupt();
    }

    @Override
    public void run() {
        running = true;
        runningInstance = this;
        try {
            // Each client gets its own copies of the players, showing only its own cards.
            for (Player viewer : players) {
                viewer.getClient().joinedTable(tableType, bigBlind, buyIn, copiesFor(viewer));
            }
            // A hand needs two players with chips; once only one has chips left, every client is
            // told the round is finished.
            while (countPlayersWithCash() > 1) {
                playHand();
                // Saved after each hand and before the wait, so a restore picks up the cash and
                // button of the last finished hand.
                save();
                // No wait after the deciding hand: the loop ends at once.
                if (countPlayersWithCash() > 1) {
                    waitForNextHand();
                }
            }
            for (Player player : players) {
                player.getClient().roundFinished();
            }
        } catch (InterruptedException e) {
            // the table was stopped
        } finally {
            // Cleared even when a client call throws, so threadRunning reports false after any
            // exit from run.
            running = false;
        }
    }

    /**
     * Blocks until startNextHand and clears the request, so each request lets one hand through. It
     * throws if the table was stopped in the meantime.
     */
    private void waitForNextHand() throws InterruptedException {
        synchronized (handMonitor) {
            while (!nextHandRequested) {
                // Waits in a loop so that a wakeup without a request waits again; an interrupt
                // throws InterruptedException out of here and ends run.
                handMonitor.wait();
            }
            nextHandRequested = false;
        }
        checkStopped();
    }

    private void checkStopped() throws InterruptedException {
        if (stopped) {
            throw new InterruptedException();
        }
    }

    private void playHand() throws InterruptedException {
        // The new blind takes effect before any blind is posted in this hand.
        bigBlind = nextBigBlind;
        board.clear();
        contributions.clear();
        pot = 0;
        activePlayers.clear();
        // Every seated player's hand state is cleared, but only players with cash join the hand; a
        // player without chips stays seated and out.
        for (Player player : players) {
            player.resetHand();
            if (player.getCash() > 0) {
                activePlayers.add(player);
            }
        }

        // the button moves to the next player with cash
        do {
            // Wraps around the seats: with 4 players and the button at 3 it moves to 0. The loop
            // finds a seat because hands are only played while two players have cash.
            dealerPosition = (dealerPosition + 1) % players.size();
        } while (players.get(dealerPosition).getCash() == 0);
        Player dealer = players.get(dealerPosition);
        for (Player viewer : players) {
            // The dealer is sent without cards.
            viewer.getClient().handStarted(dealer.copy(false));
        }

        // heads-up, the dealer posts the small blind
        Player smallBlind = activePlayers.size() == 2 ? dealer : nextActive(dealer);
        // From three players up, the blinds are the next two active seats after the dealer;
        // heads-up, the other player posts the big blind.
        Player bigBlindPlayer = nextActive(smallBlind);
        // The small blind is half the big blind rounded down (a big blind of 25 gives 12); pay
        // caps either blind at the player's cash.
        postBlind(smallBlind, new SmallBlindAction(), bigBlind / 2);
        postBlind(bigBlindPlayer, new BigBlindAction(), bigBlind);

        // A deck is taken from the DependencyContainer for each hand and shuffled before any card
        // is dealt.
        IDeck deck = DependencyContainer.getInstance().resolve(IDeck.class);
        deck.shuffle();
        // Two cards each, both given to one player before the next, in seating order.
        for (Player player : activePlayers) {
            player.setCards(new Card[] {deck.deal(), deck.deal()});
        }
        // After the deal notice, each active player is sent to every client as that client may see
        // it.
        for (Player viewer : players) {
            viewer.getClient().cardsDealt();
        }
        for (Player player : activePlayers) {
            notifyPlayerUpdated(player);
        }

        // Preflop, the bet to match is the big blind and the minimum raise is one big blind. The
        // seat after the big blind acts first, which heads-up is the dealer.
        bet = bigBlind;
        minRaise = bigBlind;
        bettingRound(nextActive(bigBlindPlayer));

        // flop, turn and river
        for (int cards : new int[] {3, 1, 1}) {
            // Stops once all but one have folded; all-in players stay active, so the board is
            // still dealt out to the river.
            if (activePlayers.size() < 2) {
                break;
            }
            for (int i = 0; i < cards; i++) {
                board.add(deck.deal());
            }
            // Each later round starts with no bet, a minimum raise of one big blind, and every
            // active player's round bet and action cleared.
            bet = 0;
            minRaise = bigBlind;
            for (Player player : activePlayers) {
                player.resetBet();
                player.setAction(null);
                notifyPlayerUpdated(player);
            }
            notifyBoardUpdated();
            // After the flop, the first active player after the dealer acts first.
            bettingRound(nextActive(dealer));
        }
        // With no actor, refreshPlayerClient and requestAction find no turn to replay or answer.
        actor = null;

        finishHand();
    }

    private void postBlind(Player player, Action blind, int amount) {
        // The blind counts toward the player's round bet, so preflop the blinds only have to add
        // the rest to call.
        pay(player, amount);
        player.setAction(blind);
        notifyPlayerActed(player);
        notifyBoardUpdated();
    }

    /**
     * Keeps pot and contributions in step with what the player actually paid, which is less than
     * asked when the cash runs out; finishHand uses contributions to build the side pots.
     */
    private int pay(Player player, int amount) {
        int paid = player.pay(amount);
        pot += paid;
        Integer before = contributions.get(player);
        contributions.put(player, (before == null ? 0 : before) + paid);
        return paid;
    }

    /**
     * Lets the players act, starting with first, until every player still in who is not all-in
     * has acted and matched the bet.
     */
    private void bettingRound(Player first) throws InterruptedException {
        // Who has acted since the last bet or raise; a raise clears it, so everyone else has to
        // answer again.
        Set<Player> acted = new HashSet<Player>();
        Player player = first;
        // Counts seats in a row that needed no action; a full lap of players.size() such seats
        // ends the round. With 4 seats, once the last caller has paid, the next four mustAct
        // checks return false.
        int passed = 0;
        // The round also ends as soon as one active player is left.
        while (activePlayers.size() > 1 && passed < players.size()) {
            if (!mustAct(player, acted)) {
                passed++;
            } else {
                passed = 0;
                act(player, acted);
            }
            // Steps through every seat, so folded and busted players are visited too and count as
            // passes.
            player = players.get((players.indexOf(player) + 1) % players.size());
        }
    }

    /**
     * Out of the hand or all-in: no action. Behind the bet: must act. Otherwise only a player who
     * has not acted since the last raise, and only while another active player still has chips.
     */
    private boolean mustAct(Player player, Set<Player> acted) {
        if (!activePlayers.contains(player) || player.getCash() == 0) {
            return false;
        }
        if (player.getBet() < bet) {
            return true;
        }
        if (acted.contains(player)) {
            return false;
        }
        // nobody left to bet against
        for (Player other : activePlayers) {
            if (other != player && other.getCash() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Announces the actor, offers check or bet when nothing is owed and fold, call and (with more
     * cash than the call) raise when something is, then applies the answer.
     */
    private void act(Player player, Set<Player> acted) throws InterruptedException {
        actor = player;
        for (Player viewer : players) {
            viewer.getClient().actorRotated(seenBy(player, viewer));
        }

        // A bet of 100 with 40 already in gives 60 to call.
        int toCall = bet - player.getBet();
        Set<Action> allowed = new HashSet<Action>();
        if (toCall == 0) {
            allowed.add(Action.CHECK);
            allowed.add(Action.BET);
        } else {
            allowed.add(Action.FOLD);
            allowed.add(Action.CALL);
            // A player whose cash covers the call but no more can only call, and that call goes
            // all-in.
            if (player.getCash() > toCall) {
                allowed.add(Action.RAISE);
            }
        }

        // an answer that is null or not allowed is asked for again
        Action action;
        do {
            // Checking before and after the client call lets a stop end the game while a client is
            // still choosing.
            checkStopped();
            action = player.getClient().act(bigBlind, bigBlind, toCall, player.getCash(), allowed);
            checkStopped();
        } while (action == null || !allowed.contains(action));

        // Every accepted action counts as having acted, a fold included.
        acted.add(player);
        if (action instanceof FoldAction) {
            // A folder leaves activePlayers and loses its cards, so mustAct, nextActive and the
            // showdown skip it; its chips stay in contributions and in the side pots.
            activePlayers.remove(player);
            player.setCards(new Card[0]);
        } else if (action instanceof CallAction) {
            // pay caps the call at the cash; a short call is then marked all-in below.
            pay(player, toCall);
        } else if (action instanceof BetAction || action instanceof RaiseAction) {
            // below the minimum it is raised to the minimum
            int paid = pay(player, Math.max(action.getAmount(), toCall + minRaise));
            // The action is rebuilt with what was actually paid, which may be raised to the
            // minimum or capped at the cash.
            action = action instanceof BetAction ? new BetAction(paid) : new RaiseAction(paid);
            // With a bet of 100, a minimum raise of 100 and nothing in yet, asking 150 pays
            // max(150, 100 + 100) = 200; the raise is 200 - 100 = 100, so bet becomes 200 and
            // minRaise stays 100.
            int raise = player.getBet() - bet;
            // An all-in that does not top the bet changes neither bet nor acted, so it reopens no
            // betting.
            if (raise > 0) {
                minRaise = Math.max(minRaise, raise);
                bet = player.getBet();
                acted.clear();
                acted.add(player);
            }
        }
        // Any action but a fold that leaves the player without cash is shown as all-in, with the
        // player's round bet.
        if (player.getCash() == 0 && !(action instanceof FoldAction)) {
            action = new AllInAction(player.getBet());
        }
        player.setAction(action);

        notifyPlayerActed(player);
        notifyBoardUpdated();
    }

    /**
     * Pays out the pot: to the last player left, or at the showdown to the best hands, each pot
     * only to the players who took part in it.
     */
    private void finishHand() {
        // Maps each winning hand value to the names and amounts won with it; players who tie share
        // one key.
        HashMap<HandValue, Map<String, Integer>> winners = new HashMap<HandValue, Map<String, Integer>>();
        // Everyone else folded: the last player takes the whole pot without showing, under the
        // value with the empty description.
        if (activePlayers.size() == 1) {
            Player winner = activePlayers.get(0);
            winner.win(pot);
            addWinnings(winners, new HandValue(), winner, pot);
        } else {
            Map<Player, HandValue> values = new HashMap<Player, HandValue>();
            for (Player player : activePlayers) {
                // Showdown hands are turned up and sent to every client before the pot is split.
                player.setShowing(true);
                notifyPlayerUpdated(player);
                List<Card> cards = new ArrayList<Card>(board);
                Collections.addAll(cards, player.getCards());
                values.put(player, new HandValue(cards));
            }

            // The distinct contributions of the players still in, ascending; each level closes one
            // pot.
            Set<Integer> levels = new TreeSet<Integer>();
            for (Player player : activePlayers) {
                levels.add(contributions.getOrDefault(player, 0));
            }
            int previous = 0;
            for (int level : levels) {
                int amount = 0;
                // Each pot takes from every contribution, folded ones too, the slice between the
                // previous level and this one. With A all-in for 50, B and C in for 200 and a
                // folded D in for 30, the levels are 50 and 200: the first pot is 50+50+50+30 =
                // 180 for A, B and C, the second 0+150+150+0 = 300 for B and C.
                for (int contribution : contributions.values()) {
                    amount += Math.min(contribution, level) - Math.min(contribution, previous);
                }
                List<Player> best = new ArrayList<Player>();
                // Only players who paid up to this level can win this pot.
                for (Player player : activePlayers) {
                    if (contributions.getOrDefault(player, 0) < level) {
                        continue;
                    }
                    // The first eligible player starts the list; a later one replaces it when
                    // better and joins it when equal.
                    int comparison = best.isEmpty() ? 1 : values.get(player).compareTo(values.get(best.get(0)));
                    if (comparison > 0) {
                        best.clear();
                    }
                    if (comparison >= 0) {
                        best.add(player);
                    }
                }
                // 301 chips over two winners give 151 to the one earlier in activePlayers and 150
                // to the other.
                for (int i = 0; i < best.size(); i++) {
                    // odd chips go to the first winners
                    int won = amount / best.size() + (i < amount % best.size() ? 1 : 0);
                    best.get(i).win(won);
                    addWinnings(winners, values.get(best.get(i)), best.get(i), won);
                }
                // The next pot starts where this one ended.
                previous = level;
            }
        }

        // Counted after the payout; 1 tells the clients the game is over.
        int remaining = countPlayersWithCash();
        for (Player viewer : players) {
            viewer.getClient().handFinished(winners, remaining);
        }
        for (Player player : players) {
            // Final cash goes to every client, with the showdown hands visible to all.
            notifyPlayerUpdated(player);
        }
    }

    /**
     * Adds to a player's amount rather than replacing it, since one player can win several side
     * pots with the same hand value.
     */
    private static void addWinnings(Map<HandValue, Map<String, Integer>> winners, HandValue value, Player player, int amount) {
        Map<String, Integer> names = winners.get(value);
        if (names == null) {
            names = new HashMap<String, Integer>();
            winners.put(value, names);
        }
        Integer before = names.get(player.getName());
        names.put(player.getName(), (before == null ? 0 : before) + amount);
    }

    /**
     * Searches the seats after from, wrapping around, and returns the first active one; that is
     * from itself when nobody else is active, and from is also returned when no seat is.
     */
    private Player nextActive(Player from) {
        int position = players.indexOf(from);
        for (int i = 1; i <= players.size(); i++) {
            Player player = players.get((position + i) % players.size());
            if (activePlayers.contains(player)) {
                return player;
            }
        }
        return from;
    }

    private int countPlayersWithCash() {
        int count = 0;
        for (Player player : players) {
            if (player.getCash() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches the exact name; the first match wins, and null means no player by that name.
     */
    private Player getPlayer(String name) {
        for (Player player : players) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player as viewer sees it: with the cards when they are its own or shown. */
    private static Player seenBy(Player player, Player viewer) {
        // showing is set only at the showdown, so until then a viewer sees no cards but its own.
        return player.copy(player == viewer || player.isShowing());
    }

    /** The players as viewer sees them: its own cards and those shown. */
    private List<Player> copiesFor(Player viewer) {
        List<Player> copies = new ArrayList<Player>();
        for (Player player : players) {
            copies.add(seenBy(player, viewer));
        }
        return copies;
    }

    private void notifyPlayerUpdated(Player player) {
        for (Player viewer : players) {
            viewer.getClient().playerUpdated(seenBy(player, viewer));
        }
    }

    private void notifyPlayerActed(Player player) {
        for (Player viewer : players) {
            viewer.getClient().playerActed(seenBy(player, viewer));
        }
    }

    private void notifyBoardUpdated() {
        for (Player viewer : players) {
            // Each client gets its own copy of the board list.
            viewer.getClient().boardUpdated(new ArrayList<Card>(board), bet, pot);
        }
    }

    /**
     * The player leaves the table at once; the players still seated are sent the table again.
     */
    public void removePlayer(String name) {
        // The copy-on-write lists let this removal happen while the table thread iterates them,
        // since their iterators work on a snapshot.
        Player player = getPlayer(name);
        if (player == null) {
            return;
        }
        // Keeps the button on the same player, or moves it back one seat when the dealer leaves:
        // with A, B, C, D and the button on C (2), removing A makes it 1, still C.
        if (players.indexOf(player) <= dealerPosition) {
            dealerPosition--;
        }
        players.remove(player);
        // The leaving player's chips stay in pot and contributions.
        activePlayers.remove(player);
        for (Player viewer : players) {
            viewer.getClient().joinedTable(tableType, bigBlind, buyIn, copiesFor(viewer));
        }
    }

    /**
     * Sends the named player's client the table as it is now, and the action request again if its
     * device is in turn.
     */
    public void refreshPlayerClient(String name) {
        // Replays the whole table to one client: seating, each player, the board and the player in
        // turn.
        Player viewer = getPlayer(name);
        if (viewer == null) {
            return;
        }
        Client client = viewer.getClient();
        client.joinedTable(tableType, bigBlind, buyIn, copiesFor(viewer));
        for (Player player : players) {
            client.playerUpdated(seenBy(player, viewer));
        }
        client.boardUpdated(new ArrayList<Card>(board), bet, pot);
        // actor is read once into a local, so the table thread cannot make it null between the
        // check and its use.
        Player current = actor;
        if (current != null) {
            client.actorRotated(seenBy(current, viewer));
            // Only a remote device that is still waiting for this player's answer gets the request
            // again.
            if (current == viewer && client instanceof RemoteDeviceClient
                    && ((RemoteDeviceClient) client).isCurrentlyActing()) {
                ((RemoteDeviceClient) client).refreshActionRequest();
            }
        }
    }

    /**
     * The named player answers the turn that waits on a remote device; the answer ends that wait
     * as the device's own confirmation would.
     */
    @SuppressWarnings("unchecked")
    public void requestAction(String name) {
        Player current = actor;
        Player player = getPlayer(name);
        // Only a turn waiting on a RemoteDeviceClient can be answered this way; otherwise nothing
        // happens.
        if (current == null || player == null || !(current.getClient() instanceof RemoteDeviceClient)) {
            return;
        }
        RemoteDeviceClient remote = (RemoteDeviceClient) current.getClient();
        DeviceMessage request = remote.getCurrentActMessage();
        if (!remote.isCurrentlyActing() || request == null) {
            return;
        }
        // The request holds the act arguments in order: big blind, minimum bet, amount to call,
        // cash and allowed actions.
        Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>> options =
                (Tuples.Tuple5<Integer, Integer, Integer, Integer, Set<Action>>) request.getContent();
        // The named player's own client picks the action from the options the remote device was
        // given.
        Action action = player.getClient().act(options.getT1(), options.getT2(), options.getT3(),
                options.getT4(), options.getT5());
        // The answer reaches the device manager as a CONFIRMATION carrying the request's id, sent
        // under the acting player's name.
        DependencyContainer.getInstance().resolve(IDeviceManager.class).messageReceived(
                new DeviceMessage(MessageType.CONFIRMATION, current.getName(), request.getId(), action));
    }

    /**
     * Saves every player's cash, the dealer and the big blind.
     */
    @Override
    public boolean save() {
        // Returns false when no persistence manager is registered. Cash is keyed by name, so
        // restore only matches players seated under the same names.
        IPersistenceManager persistence = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        HashMap<String, Integer> cash = new HashMap<String, Integer>();
        for (Player player : players) {
            cash.put(player.getName(), player.getCash());
        }
        // No dealer is stored before the first hand.
        String dealer = dealerPosition >= 0 ? players.get(dealerPosition).getName() : null;
        // nextBigBlind is stored, so a blind set during the hand carries over into a restore.
        return persistence != null && persistence.save(Constants.KEY_PERSISTENCE_ACTIONS,
                Tuples.tuple3(cash, dealer, nextBigBlind));
    }

    /**
     * Puts a saved state back onto the seated players; false when there is none.
     */
    @Override
    public boolean restore() {
        IPersistenceManager persistence = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        Tuples.Tuple3<HashMap<String, Integer>, String, Integer> state =
                persistence == null ? null : persistence.<Tuples.Tuple3<HashMap<String, Integer>, String, Integer>>get(Constants.KEY_PERSISTENCE_ACTIONS);
        if (state == null) {
            return false;
        }
        for (Player player : players) {
            // Players missing from the saved state keep their cash; saved names with no seat are
            // skipped.
            Integer cash = state.getT1().get(player.getName());
            if (cash != null) {
                player.setCash(cash);
            }
        }
        // A saved dealer who is no longer seated, or no saved dealer, gives -1, so the next hand's
        // button moves to the first seat with cash.
        dealerPosition = players.indexOf(getPlayer(state.getT2()));
        // Both blinds take the saved value, replacing any set before the restore.
        bigBlind = state.getT3();
        nextBigBlind = bigBlind;
        return true;
    }

    @Override
    public void clean() {
        // Removes the entry that save writes, under the same key; nothing happens without a
        // persistence manager.
        IPersistenceManager persistence = DependencyContainer.getInstance().resolve(IPersistenceManager.class);
        if (persistence != null) {
            persistence.delete(Constants.KEY_PERSISTENCE_ACTIONS);
        }
    }
}
