/*
 * Sets up three unlock options in one pattern through setupWay. Each gets its button, amount
 * label, bonus string from the brand config, link, and a pair of lambdas that read and set its
 * flag in the current profile's metadata. A tap opens the link, marks the option done, saves the
 * metadata, disables the button and asks the metric cache to unlock the bonus amount, logging the
 * outcome. Options already done show as disabled when the screen opens.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.clepbiology.R
import com.cyriro.extensions.bindToLifecycle
import kotlinx.android.synthetic.main.activity_unlock_more.*
import timber.log.Timber

/**
 * The ways a free user unlocks more questions: liking the brand on Facebook, mentioning it there or following it on
 * Twitter. Each way is done once and unlocks the brand's bonus of questions.
 */
class UnlockMoreActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, UnlockMoreActivity::class.java)
        }
    }

    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.activity_unlock_more, group, false)
    }

    override fun setupView(view: View, bundle: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_slate_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val brandConfig = App.instance.brandConfigHelper.brandConfig
        // Each link falls back to the site's home page when the brand config leaves it null.
        setupWay(buttonFacebookLike, textFacebookLikeQuestionAmount, brandConfig.likeUsBonuses,
                brandConfig.fbLikeUs ?: "https://www.facebook.com/",
                { it.isDidUnlockFacebookLike }, { it.isDidUnlockFacebookLike = true })
        setupWay(buttonMentionOnFacebook, textFacebookMentionQuestionAmount, brandConfig.mentionUsBonuses,
                brandConfig.fbMentionUs ?: "https://www.facebook.com/",
                { it.isDidUnlockFacebookMention }, { it.isDidUnlockFacebookMention = true })
        setupWay(buttonFollowOnTwitter, textTwitterFollowQuestionAmount, brandConfig.followUsBonuses,
                brandConfig.twitterFollow ?: "https://twitter.com/",
                { it.isDidUnlockTwitterFollow }, { it.isDidUnlockTwitterFollow = true })
    }

    private fun setupWay(button: Button, textAmount: TextView, bonus: String?, url: String,
                         isUnlocked: (UserAppMetadata) -> Boolean, markUnlocked: (UserAppMetadata) -> Unit) {
        // The bonus arrives as text, and a null or non-numeric value gives 0, so "25" unlocks 25
        // questions and "x" unlocks none.
        val amount = bonus?.toIntOrNull() ?: 0
        textAmount.text = resources.getQuantityString(R.plurals.unlock_more_question_amount, amount, amount)
        showUnlocked(button, isUnlocked(currentProfile))
        button.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // The flag is set and saved before the unlock call, so the option stays done even if
            // unlocking fails; the result only reaches the log.
            markUnlocked(currentProfile)
            SessionManager.saveUserAppMetadata(currentProfile)
            showUnlocked(button, true)
            QuestionMetricCache.unlockMetrics(amount)
                .bindToLifecycle(this)
                .subscribe({ unlocked: Boolean ->
                    Timber.d("Unlocked $amount more questions: $unlocked")
                }, { error: Throwable ->
                    Timber.e(error)
                })
        }
    }

    private fun showUnlocked(button: Button, unlocked: Boolean) {
        button.isEnabled = !unlocked
        // The label changes only when the option is unlocked, so a button not yet used keeps its
        // layout text.
        if (unlocked) {
            button.setText(R.string.unlock_more_unlocked)
        }
    }
}
