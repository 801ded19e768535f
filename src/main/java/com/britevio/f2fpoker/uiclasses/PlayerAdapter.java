/*
 * Shows one row per player, with name, cash, last winnings, action text, action button image and
 * optional hole cards. Each row is highlighted for the winner, the player in turn or neither, and
 * carries blind markers. Players are wrapped in PlayerVM objects held here, so per-row display
 * flags live in the adapter rather than in Player. The turn and blind positions are kept as row
 * indices found by matching player names. Each setter and updatePlayer calls notifyDataSetChanged
 * so the list redraws. Every getView first resets a recycled row to defaults, then applies this
 * player's state.
 */
package com.britevio.f2fpoker.uiclasses;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.f2fpoker.core.ActionHelper;
import com.britevio.f2fpoker.core.CardHelper;
import com.britevio.f2fpoker.core.JetonValueHelper;
import com.britevio.f2fpoker2.R;

import java.util.List;

import org.ozsoft.texasholdem.Card;
import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.actions.FoldAction;

public class PlayerAdapter extends BaseAdapter {
    private Activity context;
    private List<PlayerVM> players;
    /**
     * Row index of the player in turn. -1 means none, which matches no row position, so no
     * highlight is drawn.
     */
    private int currentPlayerIndex = -1;
    /**
     * Row index for the big blind marker; -1 hides it on every row.
     */
    int bigBlindIndex = -1;
    /**
     * Row index for the small blind marker; -1 hides it on every row.
     */
    int smallBlindIndex = -1;
    /**
     * Only read through showPlayerCards(). getView decides card visibility from each PlayerVM's
     * showCards flag instead.
     */
    private boolean showPlayerCards = false;
    /**
     * Only read through isShowWinnings(). getView shows winnings whenever a PlayerVM's
     * lastWinnings is above zero.
     */
    private boolean showWinnings = false;

    public PlayerAdapter(Activity context, List<Player> players) {

        this.context = context;
        // Wraps the given players in new PlayerVM objects, in list order, so row positions match
        // the caller's player order.
        this.players = PlayerVM.createFromPlayerList(players);
    }

    public boolean isShowWinnings() {
        return showWinnings;
    }

    public void setShowWinnings(boolean showWinnings) {
        this.showWinnings = showWinnings;
    }

    @Override
    public int getCount() {
        return this.players.size();
    }

    @Override
    public Object getItem(int position) {
        return this.players.get(position);
    }

    @Override
    public long getItemId(int position) {
        // PlayerVM does not override hashCode, so the id follows the wrapper object's identity.
        return this.players.get(position).hashCode();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlayerVM p = this.players.get(position);

        View rowView;

        // Recycled rows still carry the previous player's state. That is why every view is reset
        // below before new values are set.
        if (convertView != null) {
            rowView = convertView;
        } else {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.player_list_item, parent, false);
        }

        TextView playerNameView = rowView.findViewById(R.id.playerNameView);
        TextView playerCashView = rowView.findViewById(R.id.playerCashView);
        TextView playerActionView = rowView.findViewById(R.id.playerActionView);
        ImageView actionButtonImageView = rowView.findViewById(R.id.actionButtonImageView);
        ImageView smallBlindImageView = rowView.findViewById(R.id.smallBlindImageView);
        ImageView bigBlindImageView = rowView.findViewById(R.id.bigBlindImageView);
        ImageView starImageView = rowView.findViewById(R.id.starImageView);
        ImageView playerCardView1 = rowView.findViewById(R.id.playerCardView1);
        ImageView playerCardView2 = rowView.findViewById(R.id.playerCardView2);
        Button removePlayerButton = rowView.findViewById(R.id.removePlayerButton);

        // reset Views to default
        playerNameView.setText("");
        playerNameView.setTextColor(Color.WHITE);
        playerCashView.setText("");
        playerCashView.setTextColor(Color.WHITE);
        playerCashView.setVisibility(View.VISIBLE);
        playerActionView.setText("");
        playerActionView.setTextColor(0xffff9900);
        playerActionView.setVisibility(View.VISIBLE);
        actionButtonImageView.setImageBitmap(null);
        smallBlindImageView.setVisibility(View.INVISIBLE);
        bigBlindImageView.setVisibility(View.INVISIBLE);
        starImageView.setVisibility(View.INVISIBLE);
        playerCardView1.setVisibility(View.INVISIBLE);
        playerCardView2.setVisibility(View.INVISIBLE);
        removePlayerButton.setVisibility(View.GONE);
        // Hidden here and shown again only for disconnected players further down.
        rowView.findViewById(R.id.connectionImageView).setVisibility(View.GONE);

        // starts assigning the values
        playerNameView.setText("" + p.getPlayer().getName());
        // Appends " +" and the formatted winnings only when lastWinnings is positive. For example,
        // lastWinnings 0 leaves just the cash text, while 50 adds a space, a plus sign and the
        // formatted 50.
        playerCashView.setText(JetonValueHelper.provideValueText(p.getPlayer().getCash()) +
                ((p.getLastWinnings() > 0) ? " +" + JetonValueHelper.provideValueText(p.getLastWinnings(), 1) : ""));

        playerActionView.setText(ActionHelper.getPlayerActionText(p.getPlayer()));
        actionButtonImageView.setImageDrawable(ActionHelper.getActionButton(context, p.getPlayer().getAction()));

        // Cards are shown only when the flag is set and the player holds exactly two cards.
        // Otherwise both card views stay invisible from the reset.
        if (p.isShowCards() && p.getPlayer().getCards().length == 2) {
            Card[] cards = p.getPlayer().getCards();
            playerCardView1.setImageBitmap(CardHelper.getSmallCard(cards[0], context.getAssets()));
            playerCardView2.setImageBitmap(CardHelper.getSmallCard(cards[1], context.getAssets()));
            playerCardView1.setVisibility(View.VISIBLE);
            playerCardView2.setVisibility(View.VISIBLE);

            playerActionView.setVisibility(View.INVISIBLE); // make invisible to show the cards
        }

        // A winner gets the winner background and star instead of the turn highlight and blind
        // markers. Those markers stay hidden even if the winner sits on a blind.
        if (p.isWinner()) {
            rowView.setBackgroundResource(R.drawable.avatar_selection_winner);
            starImageView.setVisibility(View.VISIBLE);
        } else {
            // The background is not part of the reset above, so each branch here sets one. This
            // keeps a recycled row from showing an old highlight.
            if (position == this.currentPlayerIndex) {
                rowView.setBackgroundResource(R.drawable.avatar_selection);
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (position == this.smallBlindIndex) {
                smallBlindImageView.setVisibility(View.VISIBLE);
            }

            if (position == this.bigBlindIndex) {
                bigBlindImageView.setVisibility(View.VISIBLE);
            }
        }

        // Dims the text for a player who folded, or who has no cash and no action.
        if ((p.getPlayer().getAction() instanceof FoldAction) ||
                (p.getPlayer().getCash() == 0 && p.getPlayer().getAction() == null)) { // Player folded or is out

            playerNameView.setTextColor(0xff1b4531);
            playerCashView.setTextColor(0xff1b4531);
            playerActionView.setTextColor(0xff1b4531);
        }

        if (p.isDisconnected()) {
            ImageView connectionView = rowView.findViewById(R.id.connectionImageView);
            connectionView.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    /**
     * Finds the stored player with the same name and calls update on the given player, passing the
     * stored one. It then redraws the list. An empty or null list returns without a redraw. A name
     * with no match still causes a redraw.
     */
    public void updatePlayer(Player player) {
        if (this.players == null || this.players.isEmpty()) return;

        for (int i = 0; i < this.players.size(); i++) {

            Player p = this.players.get(i).getPlayer();
            if (p.getName().equals(player.getName())) {
                player.update(p);
                break;
            }
        }
        this.notifyDataSetChanged();
    }


    /**
     * The player must be non-null, since getPlayerIndex reads its name. An unknown name yields -1,
     * so no row is highlighted.
     */
    public void setPlayerInTurn(Player player) {
        this.currentPlayerIndex = getPlayerIndex(player);
        this.notifyDataSetChanged();
    }

    /**
     * Null clears the marker to -1. An unknown player also ends at -1 through getPlayerIndex.
     */
    public void setBigBlind(Player player) {
        if (player != null) {
            this.bigBlindIndex = getPlayerIndex(player);
        } else {
            this.bigBlindIndex = -1;
        }
        this.notifyDataSetChanged();
    }

    public void setSmallBlind(Player player) {
        if (player != null) {
            this.smallBlindIndex = getPlayerIndex(player);
        } else {
            this.smallBlindIndex = -1;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Linear search by name that returns the first matching row, or -1. Two players with the same
     * name always resolve to the first one.
     */
    private int getPlayerIndex(Player p) {
        int result = -1;
        for (int i = 0; i < this.players.size(); i++) {

            Player player = this.players.get(i).getPlayer();
            if (player.getName().equals(p.getName())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /* Returns a PlayerVM-Object or null, if the selectedPlayer is not in the list */
    public PlayerVM getPlayerVM(Player selectedPlayer) {
        PlayerVM result = null;
        for (int i = 0; i < this.players.size(); i++) {
            PlayerVM playerVM = this.players.get(i);
            // Null entries are skipped here, unlike in the index lookups.
            if (playerVM == null) continue;
            if (playerVM.getPlayer().getName().equals(selectedPlayer.getName())) {
                result = playerVM;
                break;
            }
        }
        return result;
    }

    /**
     * Same search keyed by name string. A null name matches nothing, because equals(null) is
     * false, so the result is null.
     */
    public PlayerVM getPlayerVM(String selectedPlayer) {
        PlayerVM result = null;
        for (int i = 0; i < this.players.size(); i++) {
            PlayerVM playerVM = this.players.get(i);
            if (playerVM == null) continue;
            if (playerVM.getPlayer().getName().equals(selectedPlayer)) {
                result = playerVM;
                break;
            }
        }
        return result;
    }

    /**
     * Public name-based counterpart of the private Player lookup, with the same first-match and -1
     * rules.
     */
    public int getPlayerIndex(String playername) {
        int result = -1;
        for (int i = 0; i < this.players.size(); i++) {
            String name = this.players.get(i).getPlayer().getName();
            if (name.equals(playername)) {
                result = i;
                break;
            }
        }
        return result;
    }

    public boolean showPlayerCards() {
        return showPlayerCards;
    }

    public void setShowPlayerCards(boolean showPlayerCards) {
        this.showPlayerCards = showPlayerCards;
    }
}
