/*
 * Screen that lists tutors. setupView wires the toolbar, pull-to-refresh, the list and its
 * adapter, then calls loadTutors. loadTutors shows the spinner, subscribes to the helper's
 * fetchTutors bound to this activity's lifecycle, and then either fills the adapter and empty text
 * or shows a snackbar with a retry action. A refresh clears the helper's tutors before loading
 * again, and tapping a tutor opens the detail screen. The adapter must be assigned before the
 * first loadTutors because the success callback uses it.
 */
package com.cyriro.feature.wyzant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.extensions.bindToLifecycle
import kotlinx.android.synthetic.main.activity_wyzant_tutor.*
import timber.log.Timber

class WyzantTutorActivity : BaseActivity() {

    /**
     * Builds an explicit intent with no extras.
     */
    companion object Launcher {
        fun createIntent(context: Context) : Intent {
            return Intent(context, WyzantTutorActivity::class.java)
        }
    }

    private lateinit var adapter: TutorListAdapter

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_wyzant_tutor, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // Analytics fire only on first creation, not when the activity is recreated with saved
        // state.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackTutorListViewed()
        }
        toolbar.setTitle(R.string.find_your_tutor)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        swipeRefreshLayout.setOnRefreshListener {
            // The helper's tutors are cleared first, then loading starts.
            App.getInstance().wyzantHelper.clearTutors()
            loadTutors()
        }
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        adapter = TutorListAdapter { tutor ->
            val intent = WyzantTutorDetailActivity.createIntent(this, tutor)
            startActivity(intent)
        }
        list.adapter = adapter
        //Lastly, attempt to load the tutors
        loadTutors()
    }

    private fun loadTutors() {
        // Hides any earlier empty message while a new load is running.
        textEmpty.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = true

        App.getInstance().wyzantHelper.fetchTutors
                .bindToLifecycle(this)
                .subscribe({ tutors ->
                    swipeRefreshLayout.isRefreshing = false
                    // An empty result shows the empty text, while the list itself still shows its
                    // header row.
                    textEmpty.visibility = if (tutors.isEmpty()) View.VISIBLE else View.GONE
                    adapter.setTutors(tutors)
                }, { error ->
                    Timber.e(error)
                    swipeRefreshLayout.isRefreshing = false
                    // The snackbar is indefinite, so it stays until dismissed. Retry calls
                    // loadTutors again, which restarts the spinner.
                    val snackbar = Snackbar.make(rootView, R.string.unable_to_find_tutors, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction(R.string.retry) { loadTutors() }
                    snackbar.show()
                })
    }

}
