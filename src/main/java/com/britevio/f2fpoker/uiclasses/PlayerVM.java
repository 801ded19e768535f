/*
 * Wraps a Player with the display state for one list row: turn, blind, disconnection and winner
 * flags, last winnings, and whether to show cards. Only the Player is set at construction; the
 * flags start false and lastWinnings starts at 0. createFromPlayerList builds one wrapper per
 * player in the same order, sharing the Player objects rather than copying them.
 */
package com.britevio.f2fpoker.uiclasses;

import java.util.LinkedList;
import java.util.List;

import org.ozsoft.texasholdem.Player;

public class PlayerVM {
    /**
     * PlayerAdapter reads only isWinner, isShowCards, isDisconnected and lastWinnings. It tracks
     * the turn and blind rows by index instead of through these three flags.
     */
    private boolean isCurrent;
    private boolean isSmallBlind;
    private boolean isBigBlind;
    private boolean isDisconnected;
    private boolean isWinner;
    private int lastWinnings = 0;
    private boolean showCards;
    private Player player;

    public PlayerVM(Player player) {
        this.player = player;
    }

    public int getLastWinnings() {
        return lastWinnings;
    }

    public void setLastWinnings(int lastWinnings) {
        this.lastWinnings = lastWinnings;
    }

    public boolean isShowCards() {
        return showCards;
    }

    public void setShowCards(boolean showCards) {
        this.showCards = showCards;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public boolean isSmallBlind() {
        return isSmallBlind;
    }

    public void setSmallBlind(boolean isSmallBlind) {
        this.isSmallBlind = isSmallBlind;
    }

    public boolean isBigBlind() {
        return isBigBlind;
    }

    public void setBigBlind(boolean isBigBlind) {
        this.isBigBlind = isBigBlind;
    }

    public boolean isDisconnected() {
        return isDisconnected;
    }

    public void setDisconnected(boolean isDisconnected) {
        this.isDisconnected = isDisconnected;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean isWinner) {
        this.isWinner = isWinner;
    }

    public static List<PlayerVM> createFromPlayerList(List<Player> players) {
        // A LinkedList makes get(i) walk the list, and PlayerAdapter calls get by position for
        // each row.
        List<PlayerVM> vmList = new LinkedList<PlayerVM>();
        for (Player player: players) {
            vmList.add(new PlayerVM(player));
        }

        return vmList;
    }
}
