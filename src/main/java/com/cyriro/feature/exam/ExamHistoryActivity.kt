/*
 * Shows a history of past exams: a score graph, a count, an average and a list. setupView
 * registers for bus events, wires the toolbar, the graph listener and pull-to-refresh, then starts
 * the first load. Each load, whether from startup, a swipe or an ExamFinishedEvent, reads the
 * cached exams and sorts them with CreationDateComparator. It then gives the first five scores to
 * the graph and the whole list to a new PastExamAdapter. The graph answers with point positions,
 * and the listener rebuilds one ScoreView label per point; onDestroy undoes the bus registration
 * made in setupView.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamRepository
import com.cyriro.event.ExamFinishedEvent
import com.cyriro.extensions.averagePercentageCorrect
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.ExamFormatter
import com.cyriro.sort.CreationDateComparator
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.view.ExamMetricsGraphView
import com.cyriro.view.ScoreView
import kotlinx.android.synthetic.main.activity_exam_history.*
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import kotlin.math.roundToInt

class ExamHistoryActivity : BaseActivity() {

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_history, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // Tracked only on a fresh start, so a recreation such as a rotation does not count as
        // another view.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackExamHistoryViewed()
        }
        // Paired with the unregister in onDestroy, so the bus does not keep calling a destroyed
        // activity.
        EventBusHelper.register(this)

        toolbar.setTitle(R.string.past_exam_metrics)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Labels from an earlier callback are removed first so they don't pile up; toList copies
        // the matching children before any are removed while the children are being looped over.
        graphView.setListener { metricPoints: List<ExamMetricsGraphView.ScorePoint> ->
            rootGraph.children.filterIsInstance(ScoreView::class.java).toList().forEach { rootGraph.removeView(it) }
            metricPoints.forEach { point ->
                // bind
                val scoreView = ScoreView(this).apply {
                    layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // A score of 85 is shown as "85%".
                    scoreTextView.text = "%d%%".format(point.score)
                }
                rootGraph.addView(scoreView)

                // layout extra elements
                scoreView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        // The size is only known once layout has run, so placement waits for this
                        // callback; the pivot is set to the bottom centre.
                        scoreView.pivotY = scoreView.height.toFloat()
                        scoreView.pivotX = (scoreView.width / 2).toFloat()
                        // This centres the label horizontally on the point.
                        scoreView.x = point.x - (scoreView.width / 2f)
                        // The bottom edge sits at point.y, then the label moves down by 60dp; at
                        // density 2, height 80 and point.y 300 this gives 300 - 80 + 120 = 340.
                        scoreView.y = point.y - scoreView.height + (60 * resources.displayMetrics.density).toInt()
                        // Runs once, so later layout passes keep this position.
                        scoreView.removeOnLayoutChangeListener(this)
                    }
                })
            }
        }
        swipeRefreshLayout.setOnRefreshListener {
            refreshExams()
        }
        refreshExams()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: ExamFinishedEvent) {
        refreshExams()
    }

    /**
     * The load is bound to this activity's lifecycle; both the success path and the error path
     * stop the refresh spinner.
     */
    private fun refreshExams() {
        ExamRepository.loadCachedExams()
                .bindToLifecycle(this)
                .subscribe({ exams ->
                    swipeRefreshLayout.isRefreshing = false
                    setExams(exams.sortedWith(CreationDateComparator()))
                }, { t ->
                    Timber.e(t)
                    swipeRefreshLayout.isRefreshing = false
                })
    }

    private fun setExams(exams: List<Exam>) {
        Timber.d("binding the %d exams", exams.size)
        // This is the first five in sorted order: 3 exams give 3 scores, and 8 exams give 5.
        val recentExams = exams.take(if (exams.size < 5) exams.size else 5)
        // Each score is taken as a fraction and rounded to a whole percent, so 0.876 becomes 88.
        val scores = recentExams.map { exam ->
            ExamFormatter.getExamScore(exam)
        }.map {
            (it * 100).roundToInt()
        }
        graphView.setExamScores(scores)
        rootPastExams.visibility = if (exams.isEmpty()) View.GONE else View.VISIBLE

        // Init list of exams
        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        // A new adapter is built on every refresh, which replaces the list contents; tapping a row
        // opens that exam's detail screen.
        val adapter = PastExamAdapter(exams) { exam ->
            startActivity(ExamMetricsDetailActivity.createIntent(this, exam))
        }
        list.adapter = adapter
        // This guard stops each refresh from stacking another spacing decoration on top of the
        // last one.
        if (list.itemDecorationCount == 0) list.addItemDecoration(SpacingItemDecoration(this))

        val averageScore = exams.averagePercentageCorrect()
        textExamsTakenCount.text = exams.size.toString()
        textAverageScoreNumber.text = resources.getString(R.string.exam_history_percentage, averageScore)
    }

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, ExamHistoryActivity::class.java)
        }
    }
}
