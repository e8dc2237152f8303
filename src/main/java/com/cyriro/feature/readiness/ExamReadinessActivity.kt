/*
 * Shows the exam readiness screen: a shortened list of per-subject progress, a tutor section and a
 * helpful-information button, all reached from the navigation drawer. setupView wires the toolbar,
 * list and buttons, calls reload once and then clears the "new" markers in prefs. reload runs two
 * independent lifecycle-bound requests, one for the subjects list and one for tutor availability,
 * and can run again on pull-to-refresh or a retry tap. Each run adds fresh subscriptions.
 */
package com.cyriro.feature.readiness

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
import com.cyriro.base.DrawerActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.extensions.applyElevation
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.platform.TutorService
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_exam_readiness.*
import timber.log.Timber

class ExamReadinessActivity : DrawerActivity() {
    private lateinit var adapter: SubjectListAdapter

    /**
     * Swallows errors from the tutor-availability lookup, so a failed lookup shows no message and
     * leaves the tutor section's visibility unchanged.
     */
    private object NoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {}
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_readiness, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        super.setupView(view, savedInstanceState)

        // A null bundle means a fresh start. On recreation, such as after rotation, the screen
        // view is not tracked a second time.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackExamReadinessViewed()
        }

        // The brand config picks which of two navigation titles the toolbar shows.
        val title = if (App.instance.brandConfigHelper.isSubjectFocus) R.string.nav_subject_focus else R.string.nav_exam_readiness
        toolbar.setTitle(getString(title))
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener {
            openDrawer()
        }

        toolbar.applyElevation()

        swipeRefreshLayout.setOnRefreshListener { reload() }

        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        // A truncated adapter is used here. Tapping a row opens that subject's details, and "see
        // all" passes the list to SubjectProgressActivity, which shows the whole list.
        adapter = SubjectListAdapter(truncated = true, listener = object : SubjectListAdapter.SubjectListener {
            override fun onSubjectClick(subject: KnowledgeAreaSummary) {
                val intent = SubjectProgressDetailsActivity.createIntent(this@ExamReadinessActivity, subject)
                startActivity(intent)
            }

            override fun onSeeAllSubjectsClick(subjects: List<KnowledgeAreaSummary>) {
                startActivity(SubjectProgressActivity.newIntent(this@ExamReadinessActivity, subjects))
            }
        })
        list.addItemDecoration(SpacingItemDecoration(this))
        list.adapter = adapter

        buttonFindYourTutor.setOnClickListener {
            startActivity(WyzantTutorActivity.createIntent(this))
        }

        buttonHelpfulInformation.setOnClickListener {
            startActivity(HelpfulInfoActivity.createIntent(this))
        }

        // The first load starts while the spinner from reload is shown. The prefs flags are
        // cleared after setup, whether or not loading succeeds.
        reload()

        markExamReadinessSeen()
    }

    /**
     * Both success and failure of the subjects request hide the progress view and stop the refresh
     * spinner. Without that, a failed pull-to-refresh would keep spinning.
     */
    fun reload() {
        swipeRefreshLayout.isRefreshing = true

        // get asked questions
        QuestionMetricCache.getSubjects()
                .bindToLifecycle(this)
                .subscribe(Consumer { subjects ->
                            progress.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false

                            // An empty result shows the empty text and leaves the adapter as it
                            // was, so after a refresh the rows from the previous load stay in
                            // place.
                            if (subjects.isEmpty()) {
                                Timber.d("No subjects. Showing empty")
                                textEmpty.visibility = View.VISIBLE
                            } else {
                                Timber.d("Number of subjects: ${subjects.size}")
                                adapter.setSubjects(subjects)
                                textEmpty.visibility = View.GONE
                            }
                        },
                        Consumer { throwable ->
                            progress.visibility = View.GONE
                            Timber.e(throwable)

                            swipeRefreshLayout.isRefreshing = false
                            // The indefinite snackbar stays until dismissed. Retry calls reload
                            // again, which repeats both the subjects and availability requests.
                            Snackbar.make(rootView, R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE).apply {
                                setAction(R.string.retry) {
                                    reload()
                                }
                            }.show()
                        })

        // The "find your tutor" section is shown only for AVAILABLE. Any other availability value
        // hides it.
        App.instance.wyzantHelper.fetchAvailability()
            .bindToLifecycle(this)
            .subscribe(Consumer { availability ->
                if (availability == TutorService.Availability.AVAILABLE) {
                    rootFindTutor.visibility = View.VISIBLE
                } else {
                    rootFindTutor.visibility = View.GONE
                }
            }, NoOpErrorConsumer)
    }

    /**
     * Hides the "new" badge for this screen in the navigation and records that the readiness card
     * has been shown.
     */
    private fun markExamReadinessSeen() {
        prefs.showExamReadinessNewInNav = false
        prefs.showedExamReadinessCard = true
    }

    companion object Launcher {
        fun createIntent(context: Context) = Intent(context, ExamReadinessActivity::class.java)
    }
}
