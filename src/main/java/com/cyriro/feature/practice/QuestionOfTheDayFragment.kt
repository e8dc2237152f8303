/*
 * Shows the question of the day, or an empty state when today's question is already answered or
 * every free question has been done. Otherwise it fetches the question from QotdRepository and
 * places a QuestionFragment in a child container. That fragment reports the chosen answer back
 * through QuestionListener. Selecting an answer turns the explanation button into a finish button,
 * and finishing submits the answer and shows the question as complete. After that the same button
 * toggles the explanation. questionFragment is set only after a successful fetch, so the methods
 * that use it must not run before then.
 */
package com.cyriro.feature.practice

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.cyriro.clepbiology.R
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseFragment
import com.cyriro.data.Question
import com.cyriro.event.QuestionOfTheDaySavedEvent
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.hasDoneAllTheQotds
import com.cyriro.extensions.startActivityWithFadeIn
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.feature.exam.QuestionFragment.Mode
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.model.QuestionMetric
import com.cyriro.platform.QotdScheduler
import com.cyriro.platform.AnswerChecker
import com.cyriro.cache.QotdRepository
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date

class QuestionOfTheDayFragment : BaseFragment(), QuestionFragment.QuestionListener {

    /**
     * Set from the fetch result; it stays null in both empty states.
     */
    private var questionOfTheDay: QuestionMetric? = null
    private lateinit var questionFragment: QuestionFragment
    /**
     * Holds the latest answer from QuestionFragment; only one answer is kept, and a new selection
     * replaces the earlier one.
     */
    private var selectedAnswer: String? = null

    companion object QuestionOfTheDayFactory {
        fun create(): QuestionOfTheDayFragment {
            return QuestionOfTheDayFragment()
        }
    }

    /**
     * The button's listener is replaced here, so later presses toggle the explanation instead of
     * finishing again.
     */
    private fun showCompletedQuestion() {
        questionFragment.setMode(Mode.IS_COMPLETE)

        refreshExplanationButton()

        requireView().findViewById<Button>(R.id.buttonShowExplanation).setOnClickListener {
            toggleExplanation()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_question_of_the_day, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The answered check runs first, so a user who answered today sees the completion message
        // even if all free questions are also done.
        if (QotdScheduler.hasAnsweredQod(currentProfile)) {
            requireView().findViewById<ScrollView>(R.id.rootEmpty).visibility = View.VISIBLE
            requireView().findViewById<MaterialProgressBar>(R.id.progress).visibility = View.GONE

            requireView().findViewById<ImageView>(R.id.iconEmpty).setImageResource(R.drawable.ic_circle_check)
            requireView().findViewById<TextView>(R.id.textTitleEmpty).setText(R.string.qotd_complete)
            requireView().findViewById<TextView>(R.id.textMessageEmpty).setText(R.string.qotd_complete_message)
        } else if (currentProfile.hasDoneAllTheQotds(sessionStore)) {
            requireView().findViewById<ScrollView>(R.id.rootEmpty).visibility = View.VISIBLE
            requireView().findViewById<MaterialProgressBar>(R.id.progress).visibility = View.GONE

            requireView().findViewById<ImageView>(R.id.iconEmpty).setImageResource(R.drawable.ic_lock_outline_white_96dp)
            requireView().findViewById<TextView>(R.id.textTitleEmpty).setText(R.string.qotd_all_free_complete_title)
            requireView().findViewById<TextView>(R.id.textMessageEmpty).setText(R.string.qotd_all_free_complete_message)
        } else {
            loadQuestionOfTheDay()
        }

        // These two buttons are wired in every branch, including both empty states.
        requireView().findViewById<Button>(R.id.buttonPracticeExam).setOnClickListener {
            val intent = LoadExamActivity.createIntent(baseActivity)
            startActivityWithFadeIn(intent)
        }

        requireView().findViewById<Button>(R.id.buttonQotdHistory).setOnClickListener {
            val intent = QuestionOfTheDayHistoryActivity.createIntent(baseActivity)
            startActivity(intent)
        }
    }

    override fun onAnswerSelected(answer: String) {
        selectedAnswer = answer
        // The button fades in and is bound to finishQuestion. Each new answer rebinds it, so the
        // last selection made before pressing is the one submitted.
        requireView().findViewById<Button>(R.id.buttonShowExplanation).animate().alpha(1f)
        requireView().findViewById<Button>(R.id.buttonShowExplanation).setOnClickListener { finishQuestion() }
    }

    /**
     * Returns an empty set until the user picks an answer.
     */
    override fun getSelectedAnswers(question: Question): Set<String> {
        val answer = selectedAnswer
        return if (answer != null) setOf(answer) else emptySet()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // region Helpers

    private fun loadQuestionOfTheDay() {
        requireView().findViewById<MaterialProgressBar>(R.id.progress).visibility = View.VISIBLE
        Timber.d("Loading question of the day")

        // On success, the result is stored before ensureQuestionFragment runs, because that method
        // reads both the question and its timestamp from it.
        QotdRepository.fetchQotd().bindToLifecycle(this).subscribe(
                Consumer { questionMetric ->
                    questionOfTheDay = questionMetric
                    requireView().findViewById<MaterialProgressBar>(R.id.progress).visibility = View.GONE

                    ensureQuestionFragment()
                },
                Consumer { throwable ->
                    Timber.e(throwable)
                    requireView().findViewById<MaterialProgressBar>(R.id.progress).visibility = View.GONE
                    Toast.makeText(activity, "Unable to load question of the day", Toast.LENGTH_SHORT).show()
                }
        )
    }

    /**
     * Throws if the question, its metric or its date is missing, so it is read only after a
     * successful fetch.
     */
    private val questionTimestamp: Long
        get() = questionOfTheDay?.metric?.qotdDate!!.time

    private fun ensureQuestionFragment() {
        // A QuestionFragment already present under the tag, such as one restored by the child
        // FragmentManager, is reused rather than adding a second copy.
        var questionFragment = childFragmentManager.findFragmentByTag("question_frag") as? QuestionFragment
        if (questionFragment == null) {
            questionFragment = QuestionFragment.newInstance(
                    questionOfTheDay?.question!!,
                    Mode.NORMAL,
                    questionTimestamp)

            val ft = childFragmentManager.beginTransaction()
            ft.replace(R.id.questionFragment, questionFragment, "question_frag")
            ft.commit()
        }

        this.questionFragment = questionFragment
    }

    /**
     * If the question or the answer is missing, it shows an indefinite snackbar whose retry action
     * calls this method again.
     */
    private fun saveQuestionOfTheDay() {
        val question = questionOfTheDay?.question
        val answer = selectedAnswer
        if (question == null || answer == null) {
            Snackbar.make(requireView().findViewById<FrameLayout>(R.id.root),
                    "Unable to save question of the day",
                    Snackbar.LENGTH_INDEFINITE)
                    .apply {
                        setAction(R.string.retry) { saveQuestionOfTheDay() }
                    }
                    .show()
            return
        }

        // Correctness is computed locally and submitted together with the answer and the current
        // time.
        val isCorrect = AnswerChecker.isCorrect(question, answer)
        QotdRepository.submitAnswer(question, answer, isCorrect, Date())
                .bindToLifecycle(this)
                .subscribe(
                        Action {
                            // The goal is marked complete and QuestionOfTheDaySavedEvent is posted
                            // only after the submission completes. On error, the same retry
                            // snackbar appears.
                            QotdScheduler.markGoalAsComplete(currentProfile, sessionStore)
                            EventBus.getDefault().post(QuestionOfTheDaySavedEvent())
                        },
                        Consumer { throwable ->
                            Timber.e(throwable)
                            Snackbar.make(requireView().findViewById<FrameLayout>(R.id.root),
                                    "Unable to save question of the day",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .apply {
                                        setAction(R.string.retry) { saveQuestionOfTheDay() }
                                    }
                                    .show()
                        }
                )
    }

    /**
     * showCompletedQuestion runs right away without waiting for the save, so the question shows as
     * complete while the submission is still pending.
     */
    private fun finishQuestion() {
        saveQuestionOfTheDay()

        AnalyticsTracker.trackQotdAttempt()

        showCompletedQuestion()

        // Reports RESULT_OK to the hosting activity, if there is one.
        activity?.setResult(Activity.RESULT_OK)

    }

    private fun toggleExplanation() {
        questionFragment.toggleExplanation()
        refreshExplanationButton()
    }

    /**
     * The label follows the QuestionFragment's current explanation state, so this is called after
     * every toggle and when the question is first completed.
     */
    private fun refreshExplanationButton() {
        if (!questionFragment.isExplanationShown) {
            requireView().findViewById<Button>(R.id.buttonShowExplanation).setText(R.string.show_explanation)
        } else {
            requireView().findViewById<Button>(R.id.buttonShowExplanation).setText(R.string.hide_explanation)
        }
    }

    // endregion
}
