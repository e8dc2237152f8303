/*
 * Shows the screen after a purchase or restore, naming the tier PremiumManager currently reports.
 * createIntent stores the isNewPurchase flag, which newPurchase reads lazily. setupView uses that
 * flag and the tier to choose the description, title and status text. Back press, the toolbar
 * close icon and the button all lead to onDashboardClicked, which starts the dashboard and
 * finishes this screen.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans

import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.extensions.ActivityUtils
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.platform.PremiumManager

import kotlinx.android.synthetic.main.activity_upgrade_success.*

class UpgradeSuccessActivity : BaseActivity() {

    companion object Launcher {
        /**
         * Callers should launch through this method so the extra exists; newPurchase casts it to
         * Boolean and throws if it is absent.
         */
        fun createIntent(context: Context, isNewPurchase: Boolean): Intent {
            return Intent(context, UpgradeSuccessActivity::class.java).apply {
                putExtra("isNewPurchase", isNewPurchase)
            }
        }
    }

    private val newPurchase by lazy(LazyThreadSafetyMode.NONE) {
        intent.extras.get("isNewPurchase") as Boolean
    }

    // Back goes to the dashboard rather than to the screen that launched this one.
    override fun onBackPressed() {
        onDashboardClicked()
    }

    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade_success, group, false)
    }

    override fun setupView(view: View, bundle: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_slate_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val paymentPath = PaymentPath.fromPremiumStatus(PremiumManager.premiumStatus)
        val description = if (newPurchase) {
            buildSpannedString {
                append("Thanks for upgrading to ")
                val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this@UpgradeSuccessActivity, R.color.booger))
                inSpans(colorSpan) {
                    // The enum name is shown as written and colored. For Ultimate, the text reads
                    // "Thanks for upgrading to Ultimate." then "Time to study!" on the next line.
                    append(paymentPath.name)
                }
                append(".\nTime to study!")
            }
        } else {
            "Thanks for restoring your purchase"
        }

        textDescription.text = description
        buttonCreateAccountOrGoToDashboard.setText(R.string.go_to_dashboard)
        textStatus.text = "${paymentPath.name} Unlocked"
        // Only a restore replaces the title; a new purchase keeps the title from the layout.
        if (!newPurchase) {
            textTitle.text = "Purchase Restored"
        }

        buttonCreateAccountOrGoToDashboard.setOnClickListener {
            onDashboardClicked()
        }
    }

    private fun onDashboardClicked() {
        val intent = DashboardActivity.createIntent(this)
        ActivityUtils.clearTask(intent)
        startActivity(intent)
        // Finishing removes this screen, so it does not stay behind the dashboard.
        finish()
    }
}
