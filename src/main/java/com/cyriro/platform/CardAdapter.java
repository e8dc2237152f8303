package com.cyriro.platform;

import androidx.cardview.widget.CardView;

/**
 * A pager adapter whose pages are cards, for {@link CardScaleListener}.
 */
public interface CardAdapter {

    /**
     * The elevation that card scaling starts from.
     */
    float getBaseElevation();

    CardView getCardView(int position);
}
