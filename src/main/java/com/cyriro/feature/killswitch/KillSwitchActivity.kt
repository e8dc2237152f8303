/*
 * Reads the kill switch from the current metadata each time it is needed and fills the screen from
 * it. The screen shows a title that changes once the support end date has passed, one bulleted
 * line per entry, the end date, and buttons that open its download and help links. Closing sets an
 * OK result and finishes, and with no kill switch the screen closes at once.
 */
package com.cyriro.feature.killswitch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.base.BaseActivity
import com.cyriro.cache.CurrentMetadata
import com.cyriro.cache.KillSwitch
import com.cyriro.clepbiology.R
import kotlinx.android.synthetic.main.activity_kill_switch.*
import java.text.DateFormat
import java.util.Date

/**
 * Shown on launch when the server's kill switch is on. It can be closed only when the kill switch allows a bypass.
 */
class KillSwitchActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, KillSwitchActivity::class.java)
        }
    }

    private val killSwitch: KillSwitch? get() = CurrentMetadata.metadata

    override fun requiresSession() = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_kill_switch, container, false)
    }

    override fun setupView(contentView: View, savedInstanceState: Bundle?) {
        // close() returns Unit, so the elvis both finishes the screen and leaves setupView.
        val killSwitch = killSwitch ?: return close()

        killSwitchTitle.setText(if (killSwitch.supportEndsAt.before(Date())) R.string.kill_switch_title_ended else R.string.kill_switch_title)
        killSwitch.bulletList.forEach { bullet ->
            val textView = TextView(this)
            textView.text = "\u2022 $bullet"
            killSwitchBulletsContainer.addView(textView)
        }
        killSwitchSupportEndsAt.text = getString(R.string.kill_switch_support_ends,
            DateFormat.getDateInstance(DateFormat.LONG).format(killSwitch.supportEndsAt))

        killSwitchDownload.setOnClickListener { openUrl(killSwitch.buttonUrl) }
        killSwitchFindOutMore.setOnClickListener { openUrl(killSwitch.helpUrl) }
        // The close button is offered only when bypass is allowed, and onBackPressed follows the
        // same rule.
        killSwitchClose.visibility = if (killSwitch.isAllowBypass) View.VISIBLE else View.GONE
        killSwitchClose.setOnClickListener { close() }
    }

    override fun onBackPressed() {
        // A missing kill switch counts as bypass allowed, since null is not false; only an
        // explicit refusal of bypass leaves the whole task.
        if (killSwitch?.isAllowBypass != false) {
            close()
        } else {
            // no way past the kill switch: leave the app
            finishAffinity()
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun close() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
