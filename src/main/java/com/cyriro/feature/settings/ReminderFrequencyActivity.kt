/*
 * Shows the reminder frequency choices and returns the one the user taps. newIntent stores the
 * current frequency under EXTRA_REMINDER_FREQUENCY, and setupView reads it back to mark that row
 * in FrequencyAdapter. The adapter's tap callback puts the chosen value under the same key in a
 * result Intent, sets RESULT_OK and finishes. Leaving through the toolbar's close icon goes to
 * onBackPressed, and no result is set here.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.base.BaseActivity
import com.cyriro.ui.SpacingItemDecoration
import kotlinx.android.synthetic.main.activity_reminder_frequency.*

/**
 * Activity for choosing how often reminders are given
 */
class ReminderFrequencyActivity : BaseActivity() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.cyriro.clepbiology.R.layout.activity_reminder_frequency, container, false)
    }

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(com.cyriro.clepbiology.R.string.reminder_frequency)
        toolbar.setNavigationIcon(com.cyriro.clepbiology.R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Falls back to 0 when the extra is missing; then a row is marked only if 0 is among the
        // frequency values.
        val selectedFrequency = intent.getIntExtra(EXTRA_REMINDER_FREQUENCY, 0)
        val adapter = FrequencyAdapter(selectedFrequency, { frequency ->
            val result = Intent()
            // Uses the same key as the incoming extra; the key is private, so it is only
            // referenced from this class.
            result.putExtra(EXTRA_REMINDER_FREQUENCY, frequency)
            setResult(Activity.RESULT_OK, result)
            finish()
        })
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        list.isNestedScrollingEnabled = false
        list.adapter = adapter
    }

    companion object {
        private const val EXTRA_REMINDER_FREQUENCY = "reminder_frequency"

        fun newIntent(context: Context, reminderFrequency: Int): Intent {
            val intent = Intent(context, ReminderFrequencyActivity::class.java)
            // The frequency passed here is the one shown as selected when the list opens.
            intent.putExtra(EXTRA_REMINDER_FREQUENCY, reminderFrequency)
            return intent
        }
    }
}
