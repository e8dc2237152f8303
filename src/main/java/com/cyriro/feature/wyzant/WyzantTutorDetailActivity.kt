/*
 * Shows one tutor, passed in the intent under "tutor_details", through TutorDetailAdapter. The
 * profile callback opens the tutor's website with CustomTabsLauncher. The contact callback starts
 * the contact screen for a result with request code 1. When that screen returns RESULT_OK,
 * onActivityResult scrolls back to the top and shows a confirmation snackbar.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.model.Tutor
import com.cyriro.platform.CustomTabsLauncher
import kotlinx.android.synthetic.main.activity_wyzant_tutor_detail.*

class WyzantTutorDetailActivity : BaseActivity() {

    companion object Launcher {
        fun createIntent(context: Context, tutor: Tutor) : Intent {
            return Intent(context, WyzantTutorDetailActivity::class.java).apply {
                // This key must match the one read in setupView, and Tutor is stored as a
                // Parcelable.
                putExtra("tutor_details", tutor)
            }
        }
    }

    private lateinit var tutor: Tutor
    private lateinit var adapter: TutorDetailAdapter
    private lateinit var webNavigator: CustomTabsLauncher

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_wyzant_tutor_detail, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // The !! throws if the activity was started without this extra, so launch it through
        // createIntent.
        tutor = intent.getParcelableExtra<Tutor>("tutor_details")!!

        // Set before the adapter is built, since the profile callback uses it.
        webNavigator = CustomTabsLauncher(this)

        toolbar.setTitle(R.string.profile)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        list.layoutManager = LinearLayoutManager(this)
        adapter = TutorDetailAdapter(tutor, {
            webNavigator.openTutorWebsite(it)
        }, {
            val intent = WyzantContactTutorActivity.createIntent(this, it)
            // The request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1)
        })
        list.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The safe call skips scrolling if no layout manager is set.
            list.layoutManager?.scrollToPosition(0)
            val snackbar = Snackbar.make(rootView, R.string.tutor_message_sent, Snackbar.LENGTH_LONG)
            // Looks up the snackbar's message view by its material library id and allows up to
            // five lines, so a long message can wrap.
            val textView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            textView.maxLines = 5
            snackbar.show()
        }
    }

}
