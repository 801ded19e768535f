package com.britevio.f2fpoker.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.britevio.f2fpoker.core.interfaces.ILogManager;

import java.io.IOException;
import java.io.InputStream;

import org.ozsoft.texasholdem.Card;

public class CardHelper {
    /**
     *
     * @param card card to fetch the image of
     * @param mngr asset manager to fetch image from
     * @return big card image file for given card
     */
    public static Bitmap getBigCard(Card card, AssetManager mngr) {
        Bitmap bitmap = null;

        try {
            // The file name is the card's toString() text, so asset names must match it exactly.
            String urlString = String.format("cards_big/%s.png", card);
            try (InputStream image = mngr.open(urlString)) {
                bitmap = BitmapFactory.decodeStream(image);
            }
        } catch (IOException e) {
            // A missing or unreadable asset is logged and null is returned, so callers must handle
            // a null bitmap.
            ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
            logger.error("CardHelper: " + MetaHelper.getExceptionText(e));
        }

        return bitmap;
    }

    /**
     *
     * @param card card to fetch the image of
     * @param mngr asset manager to fetch image from
     * @return small card image file for given card
     */
    public static Bitmap getSmallCard(Card card, AssetManager mngr) {
        Bitmap bitmap = null;

        try {
            // Same naming rule as the big images, under the cards_small folder.
            String urlString = String.format("cards_small/%s.png", card);
            try (InputStream image = mngr.open(urlString)) {
                bitmap = BitmapFactory.decodeStream(image);
            }
        } catch (IOException e) {
            ILogManager logger = DependencyContainer.getInstance().resolve(ILogManager.class);
            logger.error("CardHelper: " + MetaHelper.getExceptionText(e));
        }

        return bitmap;
    }
}
