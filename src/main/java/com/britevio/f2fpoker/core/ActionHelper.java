/*
 * Maps poker actions to what a player's seat shows: a button drawable for the kind of action, and
 * a short text for the player's current action. Actions that move chips show the player's bet,
 * formatted by JetonValueHelper; other actions show their own name.
 */
package com.britevio.f2fpoker.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.britevio.f2fpoker2.R;

import org.ozsoft.texasholdem.Player;
import org.ozsoft.texasholdem.actions.Action;
import org.ozsoft.texasholdem.actions.AllInAction;
import org.ozsoft.texasholdem.actions.BetAction;
import org.ozsoft.texasholdem.actions.BigBlindAction;
import org.ozsoft.texasholdem.actions.CallAction;
import org.ozsoft.texasholdem.actions.CheckAction;
import org.ozsoft.texasholdem.actions.FoldAction;
import org.ozsoft.texasholdem.actions.RaiseAction;
import org.ozsoft.texasholdem.actions.SmallBlindAction;

public class ActionHelper {

    /**
     *
     * @param ctx context to load the drawable from
     * @param action action to get the button for
     * @return button drawable for the given action, transparent if there is none
     */
    public static Drawable getActionButton(Context ctx, Action action) {

        // The instanceof chain returns the first type that matches. Any action matching none of
        // these types, and a null action, falls through to a transparent drawable, so callers
        // always get a non-null Drawable.
        if (action instanceof BetAction)
            return ctx.getResources().getDrawable(R.drawable.btn_b);
        else if (action instanceof CallAction)
            return ctx.getResources().getDrawable(R.drawable.btn_c);
        else if (action instanceof RaiseAction)
            return ctx.getResources().getDrawable(R.drawable.btn_r);
        else if (action instanceof FoldAction)
            return ctx.getResources().getDrawable(R.drawable.btn_f);
        else if (action instanceof CheckAction)
            return ctx.getResources().getDrawable(R.drawable.btn_ch);
        else if (action instanceof AllInAction)
            return ctx.getResources().getDrawable(R.drawable.btn_a);
        else
            return new ColorDrawable(Color.TRANSPARENT);

    }

    /**
     *
     * @param p
     * @return the bet value text for betting actions, otherwise the action name
     */
    public static String getPlayerActionText(Player p) {

        String playerActionText;
        // Blinds, bets, calls, raises and all-ins show the player's current bet instead of a name.
        // For example, a bet of 2500 becomes "2.5K" through provideValueText's "###.##" format. A
        // player with no action yet gets an empty string.
        if (p.getAction() instanceof BetAction || p.getAction() instanceof CallAction || p.getAction() instanceof RaiseAction
                || p.getAction() instanceof BigBlindAction || p.getAction() instanceof SmallBlindAction
                || p.getAction() instanceof AllInAction) {
            playerActionText = JetonValueHelper.provideValueText(p.getBet());
        } else
            playerActionText = (p.getAction() != null) ? p.getAction().getName() : "";

        return playerActionText;

    }
}
