/*
 * Supplies list rows that each show one card's large image, loaded from the app's assets. getView
 * inflates the row layout given by id, puts the bitmap into the image view given by id, and caches
 * the finished row per card. A later request for the same card returns that cached row and ignores
 * the recycled convertView. The context must be an Activity, because the layout inflater is taken
 * from it.
 */
package com.britevio.f2fpoker.uiclasses;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.britevio.f2fpoker.core.CardHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ozsoft.texasholdem.Card;

public class CardAdapter extends BaseAdapter {
    private Context context;
    private List<Card> cards;
    /**
     * Keyed by Card, so cards equal under equals and hashCode share one row view; entries are only
     * ever added, never removed.
     */
    private Map<Card, View> viewCache = new HashMap<Card, View>();

    private int rowViewId;
    private int cardViewId;
    int viewCount = 0;


    public CardAdapter(Context context, List<Card> cards, int rowViewId, int cardViewId) {
        this.context = context;
        this.cards = cards;
        this.rowViewId = rowViewId;
        this.cardViewId = cardViewId;
    }

    @Override
    public int getCount() {
        return this.cards.size();
    }

    @Override
    public Object getItem(int position) {
        return this.cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The card's hash code serves as the id, so equal cards report equal ids.
        return cards.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewCount++;

        View rowView;

        // On a cache hit, nothing is decoded or inflated again. The cached row keeps the image it
        // was first built with.
        if (viewCache.containsKey(cards.get(position))) {
            rowView = viewCache.get(cards.get(position));
        } else {
            Bitmap cardImage = CardHelper.getBigCard(cards.get(position), this.context.getAssets());
            LayoutInflater layoutInflater = ((Activity) this.context).getLayoutInflater();
            // attachToRoot is false so that the list view attaches the row itself; the parent only
            // supplies layout parameters.
            rowView = layoutInflater.inflate(rowViewId, parent, false);

            ImageView cardView = rowView.findViewById(cardViewId);

            cardView.setImageBitmap(cardImage);

            viewCache.put(cards.get(position), rowView);

        }
        return rowView;
    }
}
