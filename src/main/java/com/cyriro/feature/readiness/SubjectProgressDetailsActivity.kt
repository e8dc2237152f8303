/*
 * Shows one subject's progress: answer counts, a colored average score, two stacked gauges
 * animated after layout, and a list of its exams. The subject is not carried in the Intent. It is
 * kept in App.getInstance() under the key "subject", written by createIntent and again by
 * onSaveInstanceState, and read back by canRestoreState. setupView reads the lateinit subject, so
 * canRestoreState must have assigned it before setupView runs. Tapping an exam in the list opens
 * ExamSubjectActivity for that exam.
 */
package com.cyriro.feature.readiness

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
import com.cyriro.feature.exam.ExamSubjectActivity
import com.cyriro.feature.exam.QuestionRecordAdapter
import com.cyriro.model.KnowledgeAreaSummary
import com.cyriro.platform.ScoreFormatter
import com.cyriro.ui.GaugeAnimator
import com.cyriro.ui.SpacingItemDecoration
import kotlinx.android.synthetic.main.activity_subject_progress_details.*
import kotlin.math.roundToInt

class SubjectProgressDetailsActivity : BaseActivity() {

    companion object {
        /**
         * The returned Intent carries no extras; a later call for another subject replaces the
         * stored value under the same key.
         */
        fun createIntent(context: Context, subject: KnowledgeAreaSummary): Intent {

            val intent = Intent(context, SubjectProgressDetailsActivity::class.java)
            App.getInstance().putExtra("subject", subject)

            return intent
        }
    }

    private lateinit var subject: KnowledgeAreaSummary
    private lateinit var adapter: QuestionRecordAdapter

    /**
     * Stores the subject again so that a recreated instance can find it through canRestoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        App.getInstance().putExtra("subject", subject)
    }

    /**
     * Returns false when nothing is stored under the key, and a stored value of another type makes
     * the cast throw ClassCastException.
     */
    override fun canRestoreState(savedInstanceState: Bundle?): Boolean {

        val subject = App.getInstance().getExtra("subject") as KnowledgeAreaSummary?
                ?: return false

        this.subject = subject

        return true
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.activity_subject_progress_details, parent, false)
    }

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {

        // Title bar:
        toolbar.setTitle(R.string.subject_progress_detail_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)

        swipeRefreshLayout.isEnabled = false

        textSubject.text = subject.knowledgeArea

        textCorrect.text = "${subject.correct}"

        textAttempted.text = "${subject.answered}"

        // Example: total 40 and answered 25 show 15 remaining.
        textRemaining.text = "${subject.total - subject.answered}"


        val gauge = totalQuestionsGauge
        val viewTreeObserver = gauge.viewTreeObserver

        // Animate the gauges once the gauge has been measured.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so the gauges animate only once. A captured observer
                // that is no longer alive would throw on removal, so the view's current observer
                // is used instead, and returning true lets the frame draw.
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                } else {
                    gauge.viewTreeObserver.removeOnPreDrawListener(this)
                }
                animateGauges(subject.correct, subject.answered, subject.total)
                return true
            }
        })


        val averageScore = ScoreFormatter.computeRatio(subject.answered, subject.correct)

        // Example: a ratio of 0.736 is shown as "74%".
        textAverageScore.text = "${(averageScore * 100).roundToInt()}%"

        val averageScoreColor = ContextCompat.getColor(this,
                ScoreFormatter.getScoreColorRes(averageScore)
                )

        textAverageScore.setTextColor(averageScoreColor)

        textExamsTaken.text = "${subject.exams.size}"


        adapter = QuestionRecordAdapter(subject.questionRecords, subject.knowledgeArea, { exam: Exam ->

            val intent = ExamSubjectActivity.createIntent(this, subject.knowledgeArea, exam, subject.questionRecords)

            startActivity(intent)
        })

        list.isNestedScrollingEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        list.adapter = adapter

        adapter.setItems(subject.exams)
    }

    /**
     * Sizes the attempted and correct bars in proportion to the full gauge's measured width, with
     * a 50dp minimum. The attempted bar is widened so it shows past the correct bar. Example with
     * width 1000px, density 2 (floor 100px) and total 100: attempted 30 and correct 20 give widths
     * 300 and 200, so the attempted bar goes to 300.
     */
    private fun animateGauges(correct: Int, attempted: Int, total: Int) {

        var animCorrect = correct
        var animAttempted = attempted

        // Clamping keeps the bars from exceeding the full gauge. With a total of 0, non-negative
        // counts become 0, so no division by fTotal happens.
        if (animCorrect > total) {
            animCorrect = total
        }

        if (animAttempted > total) {
            animAttempted = total
        }


        var gaugeWidth = totalQuestionsGauge.width

        // A bar whose width stays -1 is never animated here and keeps alpha 0.
        attemptedQuestionsGauge.alpha = 0f
        correctQuestionsGauge.alpha = 0f

        val maxAttempted = animAttempted.toFloat().coerceAtMost(total.toFloat())
        val maxCorrect = animCorrect.toFloat().coerceAtMost(total.toFloat())
        var attemptedWidth = -1
        var correctWidth = -1

        val fTotal = total.toFloat()

        if (maxAttempted > 0f) {
            attemptedWidth = (gaugeWidth * (maxAttempted / fTotal)).toInt()

            // Short bars are floored at 50dp, for example 150px at density 3.
            if (attemptedWidth <= (50.0f * resources.displayMetrics.density).toInt()) {
                attemptedWidth = (50.0f * resources.displayMetrics.density).toInt()
            }
        }

        if (maxCorrect > 0f) {
            correctWidth = (gaugeWidth * (maxCorrect / fTotal)).toInt()

            if (correctWidth <= (50.0f * resources.displayMetrics.density).toInt()) {
                correctWidth = (50.0f * resources.displayMetrics.density).toInt()
            }
        }

        var gaugeWait = 0

        if (attemptedWidth > 0) {

            // Handles an attempted bar that is no wider than the correct bar, as when both hit the
            // floor. It adds (1 - correct/attempted) * 100 px: with attempted 4 and correct 1 of
            // 200, both floor to 100, and 75 is added to give 175.
            if (correctWidth > 0 && attemptedWidth <= correctWidth && attemptedWidth < gaugeWidth) {
                attemptedWidth += ((1 - maxCorrect / maxAttempted) * 100).toInt()

                if (attemptedWidth < gaugeWidth) {
                    gaugeWidth = attemptedWidth
                }
            } else {
                // The attempted bar is already wider than the correct bar, or fills the gauge, so
                // it is used as is.
                gaugeWidth = attemptedWidth
            }

            GaugeAnimator.animate(attemptedQuestionsGauge, gaugeWidth, 100)

            // Once the attempted bar is animated, the correct bar is given 150 instead of 0 as its
            // third argument.
            gaugeWait = 150
        }

        if (correctWidth > 0) {
            GaugeAnimator.animate(
                    correctQuestionsGauge, correctWidth, gaugeWait)
        }
    }

}
