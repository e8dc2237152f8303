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
import com.cyriro.decoration.SpacingItemDecoration
import com.cyriro.extensions.applyElevation
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.platform.TutorService
import g.c.x.g_2
import kotlinx.android.synthetic.main.activity_exam_readiness.*

class ExamReadinessActivity : DrawerActivity() {
    private lateinit var adapter: SubjectListAdapter

    private object NoOpErrorConsumer : g_2<Throwable> {
        override fun a(throwable: Throwable) {}
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_readiness, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        super.setupView(view, savedInstanceState)

        if (savedInstanceState == null) {
            AnalyticsTracker.trackExamReadinessViewed()
        }

        val title = if (App.instance.brandConfigHelper.isSubjectFocusEnabled()) R.string.nav_subject_focus else R.string.nav_exam_readiness
        toolbar.setTitle(getString(title))
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener {
            toggleDrawer()
        }

        toolbar.applyElevation()

        swipeRefreshLayout.setOnRefreshListener { reload() }

        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        adapter = SubjectListAdapter(highLightWeakestSubjects = true, listener = object : SubjectListAdapter.SubjectListener {
            override fun onSubjectClick(subject: KnowledgeAreaSummary) {
                val intent = SubjectProgressDetailsActivity.newIntent(this@ExamReadinessActivity, subject)
                startActivity(intent)
            }

            override fun onSubjectsChanged(subjects: List<KnowledgeAreaSummary>) {
                startActivity(SubjectProgressActivity.newIntent(this@ExamReadinessActivity, subjects))
            }
        })
        list.addItemDecoration(SpacingItemDecoration(this))
        list.adapter = adapter

        buttonFindYourTutor.setOnClickListener {
            startActivity(WyzantTutorActivity.newIntent(this))
        }

        buttonHelpfulInformation.setOnClickListener {
            startActivity(HelpfulInfoActivity.newIntent(this))
        }

        reload()

        openExamReadiness()
    }

    fun reload() {
        swipeRefreshLayout.isRefreshing = true

        // get asked questions
        QuestionMetricCache.instance.subjects
                .bindToLifecycle(this)
                .a(g_2 { subjects ->
                            progress.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false

                            if (subjects.isEmpty()) {
                                p.a.a.a("No subjects. Showing empty")
                                textEmpty.visibility = View.VISIBLE
                            } else {
                                p.a.a.a("Number of subjects: ${subjects.size}")
                                adapter.subjects = subjects
                                textEmpty.visibility = View.GONE
                            }
                        },
                        g_2 { throwable ->
                            progress.visibility = View.GONE
                            p.a.a.a(throwable)

                            swipeRefreshLayout.isRefreshing = false
                            Snackbar.make(rootView, R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE).apply {
                                setAction(R.string.retry) {
                                    reload()
                                }
                            }.l()
                        })

        App.instance.wyzantHelper.fetchAvailability()
            .bindToLifecycle(this)
            .a(g_2 { availability ->
                if (availability == TutorService.Availability.AVAILABLE) {
                    rootFindTutor.visibility = View.VISIBLE
                } else {
                    rootFindTutor.visibility = View.GONE
                }
            }, NoOpErrorConsumer)
    }

    private fun openExamReadiness() {
        drawerLayout.d(false)
        drawerLayout.g(true)
    }

    companion object Launcher {
        fun newIntent(context: Context) = Intent(context, ExamReadinessActivity::class.java)
    }
}
