/*
 * Shows a history of question-of-the-day records as a sortable list, with correct and attempted
 * counts, a percentage, a gauge bar and the current streak. setupView builds the sort choices and
 * wires the toolbar menu, pull-to-refresh and list adapter, then calls loadRecords. loadRecords
 * fetches records for the current sortOrder. On success it passes the same list to the adapter,
 * renderStreak and showStats; on failure it offers a retry. sortOrder is shared state that the
 * sort dialog replaces before reloading.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.clepbiology.R
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.cache.QotdRepository
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.setTextColorRes
import com.cyriro.model.QuestionRecord
import com.cyriro.model.SortOrder
import com.cyriro.ui.GaugeAnimator
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.platform.QotdScheduler
import com.cyriro.platform.ScoreFormatter

import kotlinx.android.synthetic.main.activity_question_of_the_day_history.*

import timber.log.Timber

class QuestionOfTheDayHistoryActivity : BaseActivity() {

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, QuestionOfTheDayHistoryActivity::class.java)
        }
    }

    private val sortOptions: MutableList<SortOrder> = mutableListOf()
    private lateinit var sortOrder: SortOrder
    private lateinit var adapter: QuestionOfTheDayAdapter

    override fun createView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_question_of_the_day_history, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        // Tracking only when there is no saved state keeps a recreated activity from logging the
        // view a second time.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackQotdHistoryViewed()
        }

        // The ids go to fetchRecords and do not follow list order (0, 1, 3, 2), so the dialog
        // works by list position and never by id.
        sortOptions.add(
                SortOrder(0,
                        getString(R.string.qotd_history_date_descending)))
        sortOptions.add(
                SortOrder(1,
                        getString(R.string.qotd_history_date_ascending)))
        sortOptions.add(
                SortOrder(3,
                        getString(R.string.qotd_history_incorrect_answers)))
        sortOptions.add(
                SortOrder(2,
                        getString(R.string.qotd_history_correct_answers)))
        // The first entry is the default sort every time the view is set up.
        sortOrder = sortOptions.first()

        toolbar.setTitle(R.string.qotd_history_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.filter)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_filter -> {
                    // sortOrder is always one of the instances in sortOptions, so indexOf finds it
                    // and the dialog opens with the current choice preselected.
                    val index = sortOptions.indexOf(sortOrder)

                    MaterialDialog.Builder(this)
                            .title(getString(R.string.qotd_history_sort_questions))
                            .content(R.string.qotd_history_sort_questions_message)
                            .items(sortOptions)
                            .itemsCallbackSingleChoice(index) { _, _, i, _ ->
                                if (i != -1) {
                                    // A selection of -1 means nothing was chosen, so the old order
                                    // stays and no reload happens.
                                    sortOrder = sortOptions[i]
                                    loadRecords()
                                }
                                true
                            }
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .show()

                    true
                }
                else -> false
            }
        }

        swipeRefreshLayout.setOnRefreshListener { loadRecords() }

        // The position argument is ignored; only the tapped record is handed to the detail screen.
        adapter = QuestionOfTheDayAdapter { _, questionRecord ->
            startActivity(
                    QuestionOfTheDayDetailActivity.createIntent(this, questionRecord))
        }

        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        list.isNestedScrollingEnabled = false
        list.adapter = adapter

        loadRecords()
    }

    // Loads the question records for the current sort order and updates the list and stats
    private fun loadRecords() {
        // The spinner is turned on for every load, including the first one and retries, and each
        // result path turns it off again.
        swipeRefreshLayout.apply {
            this.isRefreshing = true
            QotdRepository.fetchRecords(sortOrder.id)
                    .map { it.questionRecords }
                    .bindToLifecycle(this@QuestionOfTheDayHistoryActivity)
                    .subscribe({
                        this.isRefreshing = false

                        // The question section is only made visible here, so it stays as the
                        // layout sets it until some records arrive.
                        if (it.isNotEmpty()) {
                            rootQuestions.visibility = View.VISIBLE
                        }

                        adapter.setRecords(it)

                        renderStreak(it)

                        // Both counts are per distinct question serial, so repeat answers count
                        // once. For example, A wrong, A correct and B wrong give correct 1 and
                        // answered 2.
                        val correct = it.filter { it.answerRecord.isCorrectAnswer }.distinctBy { it.question.serial }.size
                        val answered = it.distinctBy { it.question.serial }.size
                        showStats(correct, answered)
                    }, {
                        Timber.e(it)
                        this.isRefreshing = false

                        // The indefinite snackbar stays on screen until acted on, and its retry
                        // runs the whole load again.
                        Snackbar.make(rootView, R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry) {
                                    loadRecords()
                                }
                                .show()
                    })
        }
    }

    /**
     * When attempted is 0, percentage is -1, so percent is -100. The percentage text and gauge
     * then keep their earlier values.
     */
    private fun showStats(correct: Int, attempted: Int) {
        textCorrect.text = correct.toString()
        textAttempted.text = attempted.toString()

        // Show correct questions percentage
        val percentage = if (attempted > 0) {
            correct.toFloat() / attempted.toFloat()
        } else {
            -1f
        }
        // For example, 3 correct of 4 gives 0.75 and the text 75%.
        val percent = (percentage * 100).toInt()
        Timber.d("Correct percentage: $percent")
        if (percent >= 0) {
            textPercentCorrect.text = "$percent%"
            textPercentCorrect.setTextColorRes(
                    ScoreFormatter.getScoreColorRes(percentage))
        }

        // Show the appropriate bar length
        if (correct > 0) {
            // The gauge only grows when at least one answer is correct; otherwise the bar is left
            // unchanged.
            val maxWidth = totalQuestionsGauge.width
            // Keep the bar at least 50dp wide
            val minWidth = (50 * resources.displayMetrics.density).toInt()
            // For example, 0.75 of a 400px gauge gives 300px. At density 2 the minimum is 100px,
            // so a 10% score (40px) is raised to 100px.
            var width = (percentage * maxWidth).toInt()
            if (width <= minWidth) {
                width = minWidth
            }
            GaugeAnimator.animate(correctQuestionsGauge, width, 0)
        }
    }

    private fun renderStreak(records: List<QuestionRecord>) {
        val streak = QotdScheduler.currentStreak(records)
        // Any streak of 0 or less is shown as 0.
        if (streak > 0) {
            textCurrentStreak.text = streak.toString()
        } else {
            textCurrentStreak.text = "0"
        }
    }
}
