/*
 * Lets the user set the question count, flagged-only mode and timer for an exam, saving each
 * change straight to the current profile. On view creation it reads the saved settings, disables
 * the seek bar and fetches question counts for the selected knowledge areas from QuestionCache,
 * and fetches them again each time the page becomes visible. When the counts arrive they set the
 * flagged switch, the seek bar range and the available-questions text, and then the saved count is
 * mapped back to a seek bar position. calculateQuestionCount turns a seek bar position into a
 * question count, and its scale depends on whether flagged mode is on.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.google.android.material.snackbar.Snackbar
import com.cyriro.base.BaseFragment
import com.cyriro.clepbiology.R
import com.cyriro.cache.QuestionCache
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.model.KnowledgeAreaCounts
import kotlinx.android.synthetic.main.fragment_create_exam_detailed_settings.*
import timber.log.Timber
import kotlin.math.min

class ExamDetailedSettingsFragment : BaseFragment() {
    companion object {
        fun create() = ExamDetailedSettingsFragment()
    }

    private val settings
        get() = currentProfile

    private var showFlagged = false
    private var timerEnabled = false
    private var questionCount = 0
    private var knowledgeAreas: MutableList<String> = mutableListOf()
    /**
     * Holds zeros until the first load succeeds, so the seek bar max starts at zero.
     */
    private var questionCounts = KnowledgeAreaCounts(0, 0)

    private val isFlaggedChecked
        get() = switchShowFlaggedQuestions.isChecked

    /**
     * Sets the seek bar's upper bound: one step per flagged question up to 100, otherwise one step
     * per five questions up to 20; for example, 73 questions gives min(20, 14) = 14 steps.
     */
    private val maxProgress
        get() = if (showFlagged) min(100, questionCounts.flaggedCount) else min(20, questionCounts.totalCount / 5)

    // Without flagged questions the seek bar moves in steps of five questions
    private fun calculateQuestionCount(progress: Int) = when {
        // In flagged mode each step is one question, and position 0 still means one question, so
        // the count is not zero.
        isFlaggedChecked -> if (progress == 0) 1 else progress
        // The last step jumps to all available questions, so a total that is not a multiple of
        // five can still be reached: with 73 questions, progress 14 gives 73 rather than 70.
        progress == seekBarQuestionCount.max -> availableQuestions
        // Position 0 maps to 5 rather than 0.
        progress == 0 -> 5
        else -> progress * 5
    }

    /**
     * Capped at 100 in both modes; with 120 questions, the last step (20) gives 100.
     */
    private val availableQuestions
        get() = if (showFlagged) min(100, questionCounts.flaggedCount) else min(100, questionCounts.totalCount)

    private fun loadQuestionCounts() {
        swipeRefreshLayout.isRefreshing = true
        QuestionCache.getKnowledgeAreaCounts(knowledgeAreas).bindToLifecycle(this)
            .subscribe({
                Timber.d("Knowledge area question count: %d", it.totalCount)
                Timber.d("Flagged Knowledge area question count: %d", it.flaggedCount)
                questionCounts = it
                swipeRefreshLayout.isRefreshing = false
                seekBarQuestionCount.isEnabled = true
                // The flagged state goes first because it sets the seek bar max, which the
                // progress set next must fit within.
                updateFlaggedState()
                updateSeekBarProgress()
            }, {
                Timber.e(it)
                swipeRefreshLayout.isRefreshing = false
                // The snackbar stays until it is dismissed, and its retry action repeats the whole
                // load.
                Snackbar.make(swipeRefreshLayout, "Unable to load questions", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry) { loadQuestionCounts() }.show()
            })
    }

    private fun restoreKnowledgeAreas() {
        // Refills the existing list in place instead of replacing the field.
        knowledgeAreas.clear()
        knowledgeAreas.addAll(settings.examBuilderKnowledgeAreas)
    }

    private fun updateFlaggedState() {
        // With no flagged questions the switch is forced off and dimmed; if it was on, unchecking
        // it fires its listener, which clears showFlagged and saves that.
        if (questionCounts.flaggedCount <= 0) {
            switchShowFlaggedQuestions.isChecked = false
            switchShowFlaggedQuestions.isEnabled = false
            textShowFlaggedQuestions.alpha = 0.6f
        } else {
            switchShowFlaggedQuestions.isChecked = showFlagged
            switchShowFlaggedQuestions.isEnabled = true
            textShowFlaggedQuestions.alpha = 1.0f
        }
        // The label is refreshed before the max changes, and a smaller max clamps the current
        // progress.
        textNumberOfQuestions.text = "${calculateQuestionCount(seekBarQuestionCount.progress)}"
        updateSeekBarMax()
        updateAvailableText()
    }

    private fun updateAvailableText() {
        val text = getString(R.string.question_count_slider_description_unlocked)
        textQuestionsAvailable.text = String.format(text, availableQuestions)
    }

    private fun updateSeekBarMax() {
        seekBarQuestionCount.max = maxProgress
    }

    private fun updateSeekBarProgress() {
        if (isFlaggedChecked) {
            // Setting progress fires onProgressChanged, which stores the mapped count; for
            // example, a saved 23 becomes position 4 and is saved back as 20 unless 4 is the last
            // step.
            seekBarQuestionCount.progress = questionCount
        } else {
            seekBarQuestionCount.progress = questionCount / 5
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_create_exam_detailed_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        restoreKnowledgeAreas()

        showFlagged = settings.isExamBuilderShowFlaggedQuestions
        questionCount = settings.examBuilderNumberOfQuestions
        timerEnabled = settings.examBuilderShowTimer

        // Stays disabled until loadQuestionCounts succeeds, because the range depends on the
        // counts.
        seekBarQuestionCount.isEnabled = false
        swipeRefreshLayout.setOnRefreshListener { loadQuestionCounts() }

        // Initial states are set before the listeners are attached, so restoring them does not
        // write back to the profile.
        switchShowFlaggedQuestions.isChecked = showFlagged
        switchTimer.isChecked = timerEnabled

        switchShowFlaggedQuestions.setOnCheckedChangeListener { _, isChecked ->
            showFlagged = isChecked
            updateFlaggedState()
            settings.isExamBuilderShowFlaggedQuestions = showFlagged
        }

        switchTimer.setOnCheckedChangeListener { _, isChecked ->
            timerEnabled = isChecked
            settings.examBuilderShowTimer = timerEnabled
        }

        seekBarQuestionCount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val actualProgress = calculateQuestionCount(progress)
                textNumberOfQuestions.text = String.format("%d", actualProgress)
                questionCount = actualProgress
                // This also runs for programmatic changes (fromUser is ignored), so every position
                // change is saved.
                settings.examBuilderNumberOfQuestions = actualProgress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        loadQuestionCounts()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Each time the page is shown, it rereads the selected knowledge areas from the profile
        // and reloads their counts.
        if (isVisibleToUser) {
            restoreKnowledgeAreas()
            loadQuestionCounts()
        }
    }
}
