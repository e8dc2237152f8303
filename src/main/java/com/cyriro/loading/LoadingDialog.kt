/*
 * Shows a modal loading indicator: a tinted logo and message fade in shortly after show, then the
 * logo pulses between 0.7 and full scale. A Builder fixes the message and cancelability before
 * construction. Each half of the pulse starts the next from an end action, and dismiss cancels the
 * running view animations.
 */
package com.cyriro.loading

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.cyriro.clepbiology.R

/**
 * Built only through Builder, so message and cancelable never change after construction.
 */
class LoadingDialog private constructor(builder: Builder) : AppCompatDialog(builder.context) {

    private val message: String = builder.message
    private val cancelable: Boolean = builder.cancelable

    class Builder(val context: Context) {

        /**
         * Defaults to the loading string and cancelable, so a bare build() yields a cancelable
         * dialog.
         */
        var message = context.getString(R.string.loading)
            private set

        var cancelable = true
            private set

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun build(): LoadingDialog {
            return LoadingDialog(this)
        }
    }

    /**
     * Non-null override: a missing id throws instead of returning null, and the views exist only
     * after setContentView in onCreate.
     */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    /**
     * Cancelling ends the pulse loop, because a cancelled ViewPropertyAnimator skips its end
     * action, which is what schedules the next step.
     */
    override fun dismiss() {
        findViewById<ImageView>(R.id.iconLogo).animate().cancel()
        findViewById<TextView>(R.id.textLoading).animate().cancel()

        super.dismiss()
    }

    /**
     * Together with setCanceledOnTouchOutside in onCreate, a non-cancelable dialog ignores both
     * back presses and outside taps.
     */
    override fun onBackPressed() {
        if (cancelable) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_loading)

        val textLoading = findViewById<TextView>(R.id.textLoading)
        textLoading.text = message
        setCanceledOnTouchOutside(cancelable)

        val iconLogo = findViewById<ImageView>(R.id.iconLogo)
        DrawableCompat.setTint(
            iconLogo.drawable,
            ContextCompat.getColor(context, R.color.primary)
        )
    }

    /**
     * Alpha is reset after super.show(), which triggers onCreate on first show, so the views are
     * found; animateIn then runs 200 ms later.
     */
    override fun show() {
        super.show()

        // Initially set the alpha to 0 (transparent) for the logo and loading text.
        findViewById<ImageView>(R.id.iconLogo).alpha = 0f
        findViewById<TextView>(R.id.textLoading).alpha = 0f

        // Delay a little bit before animating in.
        findViewById<ImageView>(R.id.iconLogo).postDelayed(this::animateIn, 200)
    }

    /**
     * The initial animation: fading the logo and the text.
     */
    private fun animateIn() {
        // Initially scale to "default" value.
        findViewById<ImageView>(R.id.iconLogo).scaleX = 0.7f
        // Starting at 0.7 matches the low end of the pulse, so the first scale-up is seamless.
        findViewById<ImageView>(R.id.iconLogo).scaleY = 0.7f

        // Fade in, then start the perpetual cycle.
        findViewById<ImageView>(R.id.iconLogo).animate().alpha(1f)
            .setDuration(500)
            .withEndAction {
                // Set the pivot to the center of the image.
                findViewById<ImageView>(R.id.iconLogo).pivotX =
                    (findViewById<ImageView>(R.id.iconLogo).width / 2).toFloat()
                // Pivot is taken after the fade, when the view is laid out: a 200 px wide logo
                // gets pivotX 100.
                findViewById<ImageView>(R.id.iconLogo).pivotY =
                    (findViewById<ImageView>(R.id.iconLogo).height / 2).toFloat()

                animateScale(1200)
            }

        // Also fade in the text.
        findViewById<TextView>(R.id.textLoading).animate().alpha(1f)
            .setDuration(500)
    }

    /**
     * The perpetual logo animation.
     */
    private fun animateScale(duration: Long) {
        // Scales up to 1 over duration ms, 1200 from animateIn, and then hands off to
        // LogoScaleAction.
        findViewById<ImageView>(R.id.iconLogo).animate().scaleX(1f).scaleY(1f)
            .setDuration(duration)
            .withEndAction(LogoScaleAction(duration))
    }

    /**
     * Scale-down half of the cycle; LogoEndAction calls animateScale again, so with duration 1200
     * one full pulse takes 2400 ms.
     */
    private inner class LogoScaleAction(private val duration: Long) : Runnable {
        override fun run() {
            findViewById<ImageView>(R.id.iconLogo).animate().scaleX(0.7f)
                .scaleY(0.7f)
                .setDuration(duration)
                .withEndAction(LogoEndAction())
        }

        private inner class LogoEndAction : Runnable {
            override fun run() {
                animateScale(duration)
            }
        }
    }

}
