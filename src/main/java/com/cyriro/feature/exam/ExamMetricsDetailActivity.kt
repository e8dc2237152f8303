/*
 * Shows the results of one past exam: its date, score and time, a gauge of correct answers against
 * the total, and a list grouped by knowledge area, with actions to open a category or retake the
 * same questions. The exam is not carried in the Intent but in App.instance extras under the key
 * "ExamMetricsDetailActivity.exam"; canRestoreState reads it and onSaveInstanceState writes it
 * back. setupView binds the header at once and starts loadRecords, whose ExamRecordsLoader step
 * fetches questions and metrics with blocking calls and stores them on the activity before the
 * subscriber fills the adapter. The loaded list in results gates retakeExam and openCategory,
 * which do nothing or show a snackbar until a load has succeeded.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.data.Question
import com.cyriro.cache.AnswerRecord
import com.cyriro.cache.AnswerRecordRepository
import com.cyriro.cache.Exam
import com.cyriro.cache.QuestionCache
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.QuestionMetrics
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.startActivityWithFadeIn
import com.cyriro.feature.readiness.QuestionListAdapter
import com.cyriro.model.KnowledgeArea
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.MainThreadExecutor
import com.cyriro.platform.ExamFormatter
import com.cyriro.platform.ExamRecordFilter
import com.cyriro.platform.NetworkChecker
import com.cyriro.stats.ProgressCalculator
import com.cyriro.ui.GaugeAnimator
import com.cyriro.ui.SpacingItemDecoration
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.activity_exam_metrics_detail.*
import timber.log.Timber

class ExamMetricsDetailActivity : BaseActivity() {

    companion object Launcher {

        /**
         * The returned Intent only names the activity; the exam goes into the app-wide extra
         * store, so canRestoreState can only find it if nothing replaces that key before the
         * activity starts.
         */
        fun createIntent(context: Context, exam: Exam): Intent {
            val intent = Intent(context, ExamMetricsDetailActivity::class.java)
            App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
            return intent
        }
    }

    private lateinit var exam: Exam
    private var questions: Collection<Question>? = null
    private var questionMetrics: Collection<QuestionMetrics>? = null
    private var answerRecords: List<AnswerRecord>? = null
    private var results: List<QuestionRecord>? = null

    private lateinit var adapter: QuestionListAdapter

    /**
     * exam is lateinit and read by setupView and every loader, so it is assigned here; returning
     * false reports that no exam was stored under the key.
     */
    override fun canRestoreState(bundle: Bundle?): Boolean {
        val savedExam = App.instance.getExtra("ExamMetricsDetailActivity.exam") as Exam?
                ?: // Invalid state
                return false
        exam = savedExam
        return true
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_metrics_detail, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.past_exam_metrics)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        listKnowledgeAreas.layoutManager = LinearLayoutManager(this)
        listKnowledgeAreas.addItemDecoration(SpacingItemDecoration(this))
        listKnowledgeAreas.isNestedScrollingEnabled = false

        adapter = QuestionListAdapter(R.string.review_all_questions, object : QuestionListAdapter.QuestionClickListener {
            override fun onHeaderClick() {
                openCategory(null)
            }

            override fun onQuestionClick(knowledgeAreaRecords: KnowledgeArea) {
                openCategory(knowledgeAreaRecords.name)
            }
        })
        listKnowledgeAreas.adapter = adapter

        // A pull to refresh reruns the whole load for the same exam, including the possible sync
        // in ExamRecordsLoader.
        swipeRefreshLayout.setOnRefreshListener { loadRecords(exam) }
        rootRetakeExam.setOnClickListener { retakeExam() }

        bindExam(exam)
        loadRecords(exam)
    }

    /**
     * The exam is written back to the app store so a recreated instance passes canRestoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
    }

    // Data loading
    // ------------------------------------------------------------------------

    private fun loadRecords(exam: Exam) {
        // The spinner is cleared only on success; any error logs, shows a toast and closes the
        // screen. The `!!` reads rely on ExamRecordsLoader setting questions and answerRecords
        // before it emits, so they are not null here. The adapter gets progress computed from all
        // questions and answer records, while the emitted list goes to results for the retake and
        // category actions.
        swipeRefreshLayout.isRefreshing = true
        val loader = AnswerRecordRepository.getRecordsForExam(exam).flatMap(ExamRecordsLoader(this, exam))
        loader.bindToLifecycle(this).subscribe({
            swipeRefreshLayout.isRefreshing = false
            results = it
            updateAdapter(ProgressCalculator.computeProgress(questions!!, answerRecords!!))
        }, {
            Timber.e(it)
            Toast.makeText(this, "Unable to load exam", Toast.LENGTH_SHORT).show()
            finish()
        })
    }

    /**
     * Used as the flatMap step of loadRecords: it writes answerRecords, questions and
     * questionMetrics onto the activity as side effects and emits the filtered list of
     * QuestionRecord.
     */
    class ExamRecordsLoader(
            val activity: ExamMetricsDetailActivity,
            val exam: Exam
    ) : Function<List<AnswerRecord>, Single<List<QuestionRecord>>> {

        override fun apply(t: List<AnswerRecord>): Single<List<QuestionRecord>> {
            return computeResults(t)
        }

        fun computeResults(answerRecords: List<AnswerRecord>): Single<List<QuestionRecord>> {
            // Serials keep the order of the answer records and are the lookup keys for both the
            // question and the metrics cache.
            val serials = ArrayList<String>(answerRecords.size)
            for (answerRecord in answerRecords) {
                serials.add(answerRecord.questionSerial)
            }

            activity.answerRecords = answerRecords
            val questions = QuestionCache.getQuestionsBySerials(serials).blockingGet()
            val metrics = QuestionMetricCache.getMetricsForIds(serials).blockingGet()
            activity.questions = questions
            activity.questionMetrics = metrics
            val results = ExamRecordFilter.filterRecords(questions, answerRecords, metrics)

            Timber.d("Questions: " + questions.size)
            Timber.d("Metrics: " + metrics.size)
            Timber.d("Answers: " + answerRecords.size)
            // A record set counts as complete when the question count reaches correct plus wrong
            // answers; for 12 correct and 8 wrong, 17 returned questions gives false, which
            // triggers a sync when online and the snackbar in either case.
            val hasResults = questions.size >= exam.examQuestionsCorrect + exam.examQuestionsWrong
            if (!hasResults && NetworkChecker.isConnected(activity)) {
                // The results returned below were filtered before this sync ran; reloading through
                // the snackbar's Sync action picks up what it saved.
                AnswerRecordRepository.syncRecords().blockingGet()
            }
            if (!hasResults) {
                // The snackbar touches views, so it is handed to MainThreadExecutor instead of
                // being shown from this method.
                MainThreadExecutor.execute(ShowSyncSnackbar(this))
            }
            return Single.just(results)
        }

        class ShowSyncSnackbar(val loader: ExamRecordsLoader) : Runnable {
            override fun run() {
                val snackbar = Snackbar.make(loader.activity.rootView, "Some questions are still being saved", Snackbar.LENGTH_LONG)
                snackbar.setAction("Sync", SyncClickListener(this, snackbar))
                snackbar.show()
            }

            class SyncClickListener(
                    val owner: ShowSyncSnackbar,
                    val snackbar: Snackbar
            ) : View.OnClickListener {
                /**
                 * Reruns loadRecords for the same exam, then dismisses the snackbar that offered
                 * the action.
                 */
                override fun onClick(view: View?) {
                    owner.loader.let {
                        it.activity.loadRecords(it.exam)
                    }
                    snackbar.dismiss()
                }
            }
        }
    }

    private fun retakeExam() {
        // With results still null the tap is ignored. Otherwise the question serials, in results
        // order, rebuild an ExamConfig with the exam's mode, and the display config is flagged
        // timed when the exam had a recorded period; this screen then closes.
        results?.let { records ->
            val serials = ArrayList<String>(records.size)
            for (record in records) {
                serials.add(record.question.serial)
            }

            val config = ExamConfig.createWithQuestions(exam.examMode, serials)
            val displayConfig = ExamDisplayConfig.create(0, exam.examPeriodSecs != null)
            startActivityWithFadeIn(LoadExamActivity.createIntent(this, config, displayConfig, true))
            finish()
        }
    }

    private fun openCategory(name: String?) {
        // A null name comes from the header click and stands for all questions; without loaded
        // results only an error snackbar appears.
        results?.let {
            startActivity(ExamMetricsCategoryActivity.createIntent(this, exam, name, it))
        } ?: Snackbar.make(rootView, "Cannot load exam categories", Snackbar.LENGTH_SHORT).show()
    }

    // View bindings
    // ------------------------------------------------------------------------

    private fun bindExam(exam: Exam) {
        // Gauge widths depend on the measured gauge width, so updateGauges is deferred to a
        // pre-draw listener instead of being called here.
        this.exam = exam

        textExamDate.text = ExamFormatter.formatExamDate(exam)
        textExamScore.text = ExamFormatter.formatPercent(exam)
        textTimeOnExam.text = ExamFormatter.formatDuration(exam.examPeriodSecs)
        totalQuestionsGauge.let {
            val viewTreeObserver = it.viewTreeObserver
            viewTreeObserver.addOnPreDrawListener(GaugePreDrawListener(it, viewTreeObserver, this))
        }
    }

    // Updates the gauges once the gauge view has been measured
    class GaugePreDrawListener(
            val view: View,
            val viewTreeObserver: ViewTreeObserver,
            val activity: ExamMetricsDetailActivity
    ) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself on its first call so the gauge animates once; if the
            // stored observer is no longer alive, the view's current observer is used. Returning
            // true lets the frame draw.
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnPreDrawListener(this)
            } else {
                view.viewTreeObserver.removeOnPreDrawListener(this)
            }
            activity.updateGauges()
            return true
        }
    }

    private fun updateGauges() {
        textTotalCount.text = (exam.examQuestionsCorrect + exam.examQuestionsWrong).toString()
        textCorrectCount.text = "${exam.examQuestionsCorrect}"
        val questions = exam.examQuestionsCorrect.toFloat()
        val max = (exam.examQuestionsCorrect + exam.examQuestionsWrong).toFloat()
        // Division by max only happens when there is at least one correct answer; with none, the
        // correct gauge is not animated.
        if (questions > 0) {
            val totalWidth = totalQuestionsGauge.width
            val gaugeRatio = questions / max
            // With a 300 px gauge, 12 correct and 8 wrong give a ratio of 0.6 and a target of 180
            // px.
            var gaugeTargetWidth = (totalWidth * gaugeRatio).toInt()
            // make sure that there is always something visible
            val minimumSize = (50 * resources.displayMetrics.density).toInt()
            // At density 2 the minimum is 100 px, so 5 correct out of 20 on that 300 px gauge (75
            // px) is raised to 100 px.
            if (gaugeTargetWidth <= minimumSize) {
                gaugeTargetWidth = minimumSize
            }
            GaugeAnimator.animate(correctQuestionsGauge, gaugeTargetWidth, 0)
        }
    }

    private fun updateAdapter(questions: List<KnowledgeArea>) {
        // The adapter receives a copy made by toList, not the list passed in.
        adapter.setQuestions(questions.toList())
    }
}
