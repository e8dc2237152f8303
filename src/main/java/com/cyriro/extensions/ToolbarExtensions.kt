package com.cyriro.extensions

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.platform.PremiumManager

/**
 * Sets elevation based on the user's premium status.
 *
 * Premium - elevation of toolbar
 * Subscriptions - elevation of toolbar
 * Free - elevation of zero
 */
fun Toolbar.applyElevation() {
    // Only FREE gets zero elevation; every other status gets the toolbar dimension.
    if (PremiumManager.status == PremiumStatus.FREE) {
        ViewCompat.setElevation(this, 0f)
    }
    else {
        // The dimension resolves to whole pixels, which setElevation expects.
        ViewCompat.setElevation(
            this,
            this.resources.getDimensionPixelSize(R.dimen.elevation_toolbar).toFloat()
        )
    }
}
