/*
 * Shows one exam's results for a single knowledge area: the exam date and time, a
 * correct-versus-total gauge, a colored percentage score and a list of per-area progress rows. The
 * exam and its question records pass through an app-wide extras store under "exam" and
 * "knowledge_area_records". Both createIntent and every state save write them there, while the
 * area name travels in the intent. canRestoreState reads all three back into the lateinit fields,
 * and setupView reads those fields directly, so it needs canRestoreState to have returned true
 * first. List clicks open either the full exam results or the metrics for this area.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.Exam
import com.cyriro.feature.readiness.QuestionListAdapter
import com.cyriro.model.KnowledgeArea
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.DateUtils
import com.cyriro.platform.ExamFormatter
import com.cyriro.platform.ExamRecordFilter
import com.cyriro.platform.ScoreFormatter
import com.cyriro.stats.ProgressCalculator
import com.cyriro.ui.GaugeAnimator
import com.cyriro.ui.SpacingItemDecoration
import kotlinx.android.synthetic.main.activity_exam_subject.*

class ExamSubjectActivity : BaseActivity() {

    // Assigned only in setupView, before any click callback can reach it.
    private lateinit var adapter: QuestionListAdapter
    private lateinit var exam: Exam
    // Only canRestoreState assigns this field and the ones beside it; reading them earlier throws
    // because they are lateinit.
    private lateinit var knowledgeAreaRecords: List<QuestionRecord>
    private lateinit var knowledgeArea: String

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State goes into the App store under the same keys createIntent uses, not into outState,
        // so the Bundle itself carries none of it.
        App.getInstance().putExtra("exam", exam)

        App.getInstance().putExtra("knowledge_area_records", knowledgeAreaRecords)
    }


    override fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        var exam = App.getInstance().getExtra("exam") as Exam?
        var categoryRecords = App.getInstance().getExtra("knowledge_area_records") as List<QuestionRecord>?
        val category = intent.getStringExtra("knowledge_area")
        // All three must be present; if any is missing, no field is assigned and false is
        // returned.
        if (exam != null && categoryRecords != null && category != null) {
            this.exam = exam
            this.knowledgeAreaRecords = categoryRecords
            this.knowledgeArea = category
            return true
        }
        return false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.activity_exam_subject, container, false)

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.title = DateUtils.dateFormat.format(exam.examDate)
        toolbar.subtitle = knowledgeArea

        textExamDate.text = DateUtils.dateFormat.format(exam.examDate)
        textExamTime.text = DateUtils.timeFormat.format(exam.examDate)

        // The tally counts correct and incorrect answers for this knowledge area, and the total is
        // their sum.
        val tally = ExamFormatter.tallyRecords(exam, knowledgeAreaRecords, knowledgeArea)
        val correct = tally.correct
        val total = tally.correct + tally.incorrect
        // Example: a ratio of 0.756 makes the label below read Math.round(75.6) = 76%.
        val score = ScoreFormatter.computeRatio(total, correct)


        val gauge = correctQuestionsGauge
        val observer = gauge.viewTreeObserver
        // The gauge container has no width until layout, so sizing waits for the first pre-draw
        // pass.
        observer.addOnPreDrawListener(GaugePreDrawListener(gauge, observer, this, tally))

        textCorrect.text = "$correct"
        textTotal.text = "${tally.correct + tally.incorrect}"
        textSubjectScore.text = "${Math.round(100 * score)}%"
        val scoreColor = ContextCompat.getColor(this, ScoreFormatter.getScoreColorRes(score))
        textSubjectScore.setTextColor(scoreColor)

        adapter =
                QuestionListAdapter(R.string.review_full_exam_results, object : QuestionListAdapter.QuestionClickListener {
                    override fun onHeaderClick() {
                        openExamResults()
                    }

                    // The clicked area argument is ignored, and metrics always open for this
                    // activity's knowledgeArea.
                    override fun onQuestionClick(knowledgeAreaRecords: KnowledgeArea) {
                        openCategoryMetrics()
                    }
                })
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        list.adapter = adapter

        val categoryData = ProgressCalculator.computeForExam(exam, knowledgeAreaRecords)
        adapter.setQuestions(categoryData)
    }

    companion object Launcher {

        /**
         * Only the area name goes into the Intent. The exam and records are written to the App
         * store as soon as the intent is built, even if it is never started.
         */
        fun createIntent(context: Context, knowledgeArea: String, exam: Exam, knowledgeAreaRecords: List<QuestionRecord>): Intent {
            return Intent(context, ExamSubjectActivity::class.java).apply {
                putExtra("knowledge_area", knowledgeArea)
                App.getInstance().putExtra("exam", exam)
                App.getInstance().putExtra("knowledge_area_records", knowledgeAreaRecords)
            }
        }
    }

    fun openCategoryMetrics() {
        // The records are narrowed to this exam before being passed to the category metrics
        // screen.
        val recordsForCategory = ExamRecordFilter.filterRecords(knowledgeAreaRecords, exam)
        startActivity(ExamMetricsCategoryActivity.createIntent(this, exam, knowledgeArea, recordsForCategory))
    }

    fun openExamResults() {
        startActivity(ExamMetricsDetailActivity.createIntent(this, exam))
    }

    private fun updateGauge(correct: Int, total: Int) {
        // Total is at least correct, so when correct is above zero the division below cannot be by
        // zero. With zero correct, no animation runs.
        if (correct > 0) {
            val container = totalQuestionsGauge
            // Example: a 600px container with 1 of 12 correct gives 50px. At density 2 the 50dp
            // floor is 100px, so 100px is animated.
            var gaugeWidth = (container.width * (correct.toFloat() / total)).toInt()
            // Never narrower than 50dp
            if (gaugeWidth <= (resources.displayMetrics.density * 50f).toInt()) {
                gaugeWidth = (50f * resources.displayMetrics.density).toInt()
            }
            val gauge = correctQuestionsGauge
            GaugeAnimator.animate(gauge, gaugeWidth, 0)
        }
    }

    // Sizes the correct-answers gauge once the layout has been measured.
    private class GaugePreDrawListener(
            private val view: View,
            private val observer: ViewTreeObserver,
            private val activity: ExamSubjectActivity,
            private val tally: ExamFormatter.Tally
    ) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // Detaching first makes sizing run only once. If the captured observer has died, the
            // view's current observer is used for the removal.
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(this)
            } else {
                view.viewTreeObserver.removeOnPreDrawListener(this)
            }
            activity.updateGauge(tally.correct, tally.correct + tally.incorrect)
            // Returning true lets this frame draw unchanged.
            return true
        }
    }

}
