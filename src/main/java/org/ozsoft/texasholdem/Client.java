package org.ozsoft.texasholdem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ozsoft.texasholdem.actions.Action;

/**
 * Receives what happens at the table and answers for one player when it is that player's turn.
 */
public interface Client {

    void messageReceived(String message);

    void joinedTable(TableType type, int bigBlind, int buyIn, List<Player> players);

    void handStarted(Player dealer);

    void actorRotated(Player actor);

    void playerUpdated(Player player);

    void boardUpdated(List<Card> board, int bet, int pot);

    void playerActed(Player player);

    /**
     * currentBet is what the actor must add to call, minBet the smallest bet and cash the actor's
     * chips. Returns one of allowedActions; bets and raises carry the chips added with them.
     */
    Action act(int bigBlind, int minBet, int currentBet, int cash, Set<Action> allowedActions);

    void roundFinished();

    void handFinished(Map<HandValue, Map<String, Integer>> winners, int remainingPlayerCount);

    void cardsDealt();
}
