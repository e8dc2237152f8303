/*
 * Runs a timed exam as a paged activity: the in-progress exam comes from the launch intent and its
 * questions from the App extras store, and the full questions are then loaded from QuestionCache
 * by serial before the pager is built. Page changes, answers and submits all go through
 * updateNavigation, which refreshes the toolbar title, buttons and progress bar and restarts the
 * timer if it is stopped. Time is banked into exam.durationSeconds whenever the timer pauses or
 * resumes. A java.util.Timer posts ticks to a main-thread Handler that redraws the countdown. The
 * exam is saved on every pause until it is graded or abandoned, and grading opens the metrics
 * screen.
 */
package com.cyriro.feature.exam

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question
import com.cyriro.cache.Exam
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionCache
import com.cyriro.dialog.DialogFactory
import com.cyriro.event.ExamFinishedEvent
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.extensions.areAllQuestionsAnswered
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.progress
import com.cyriro.job.SyncAfterExamJob
import com.cyriro.model.ExamQuestionListItem
import com.cyriro.model.ExamQuestionPair
import com.cyriro.model.ExamWithQuestions
import com.cyriro.platform.AnswerChecker
import com.cyriro.platform.ExamFormatter
import com.cyriro.platform.FlaggedQuestions
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_exam.*
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ExamActivity : BaseActivity(), QuestionFragment.QuestionListener {

  private lateinit var questionPagerAdapter: QuestionPagerAdapter

  private lateinit var examWithQuestions: ExamWithQuestions
  /**
   * Stays null until loadQuestions succeeds, so the view-all menu action does nothing before then.
   */
  private var questionsById: Map<String, Question>? = null

  // exam mode 1 shows the result of each question as soon as it is answered
  private val displayMode: QuestionFragment.Mode
    get() = if (examWithQuestions.exam.examMode != 1) {
      QuestionFragment.Mode.NORMAL
    } else {
      QuestionFragment.Mode.SHOW_AS_I_GO
    }

  private lateinit var displayConfig: ExamDisplayConfig

  /**
   * A cancelled java.util.Timer cannot schedule new tasks, so pauseTimer drops it and startTimer
   * creates a fresh one.
   */
  private var examTimer: Timer? = null
  private var timerRunning = false
  private var isRetaking = false
  private var examFinished = false

  /**
   * Start of the current running stretch; it is null while paused, which makes elapsedSeconds 0 so
   * paused time is never banked.
   */
  private var timerStartedAt: Date? = null
  /**
   * Restored pager position, which takes priority over displayConfig.startingIndex when the pages
   * are first shown.
   */
  private var savedPageIndex: Int? = null

  override fun canRestoreState(bundle: Bundle?): Boolean {
    // The questions are not read from the intent: createIntent and onSaveInstanceState put them in
    // the App extras store. Restoring fails if either part is missing.
    val exam = intent.getParcelableExtra<InProgressExam>(EXTRA_KEY_EXAM)
    val questions = App.getInstance().getExtra(EXTRA_KEY_EXAM_QUESTIONS) as List<InProgressExamQuestion>?
    if (exam != null && questions != null) {
      examWithQuestions = ExamWithQuestions(exam, questions)
      return true
    }

    return false
  }

  override fun createView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
    return inflater.inflate(com.cyriro.clepbiology.R.layout.activity_exam, viewGroup, false)
  }

  override fun setupView(view: View, bundle: Bundle?) {
    displayConfig = intent.getParcelableExtra(EXTRA_KEY_EXAM_CONFIG)!!
    isRetaking = intent.getBooleanExtra(EXTRA_KEY_EXAM_IS_RETAKING, false)
    if (bundle != null) {
      savedPageIndex = bundle.getInt(KEY_CURRENT_INDEX, 0)
    }

    toolbar.setNavigationIcon(com.cyriro.clepbiology.R.drawable.ic_arrow_back_white_24dp)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
    toolbar.inflateMenu(com.cyriro.clepbiology.R.menu.view_all)
    toolbar.setOnMenuItemClickListener {
      when (it.itemId) {
        com.cyriro.clepbiology.R.id.action_view_all -> {
          // Maps each exam question to a list row. isCorrect stays null unless the question was
          // submitted with an answer, so the list can tell unanswered questions from wrong ones.
          val questions = questionsById ?: return@setOnMenuItemClickListener true
          val currentIndex = viewPager.currentItem

          val questionViewModels = examWithQuestions.questions.map { examQuestion ->
            val question = questions[examQuestion.questionId]!!

            val answer = examQuestion.answersJson
            val isCorrect = if (examQuestion.submitted && answer != null) {
              AnswerChecker.isCorrect(question, answer)
            } else {
              null
            }

            val isFlagged = FlaggedQuestions.isFlagged(question.serial)
            ExamQuestionListItem(question, isFlagged, isCorrect)
          }

          val isShowAsIGo = examWithQuestions.exam.examMode == 1
          val intent = ExamQuestionListActivity.createIntent(this, questionViewModels,
              isShowAsIGo, currentIndex)
          startActivityForResult(intent, REQUEST_CODE_LIST_QUESTIONS)
          overridePendingTransition(com.cyriro.clepbiology.R.anim.slide_in_bottom, com.cyriro.clepbiology.R.anim.do_nothing)
          true
        }
        else -> false
      }
    }

    textExamTimer.visibility = if (examWithQuestions.exam.showTimer) View.VISIBLE else View.GONE
    // Created here, but no ticks are scheduled until resumeTimer runs startTimer from onResume.
    examTimer = Timer("Exam Timer")

    buttonNext.setOnClickListener { goToNextQuestion() }
    buttonPrev.setOnClickListener { goToPreviousQuestion() }
    buttonShowExplanation.setOnClickListener { toggleExplanation() }

    buttonFlagQuestion.setOnClickListener { toggleFlag() }
    buttonSubmit.setOnClickListener { submitCurrentQuestion() }

    loadQuestions()
  }

  @SuppressLint("HandlerLeak")
  private val timerHandler = object : Handler() {
    override fun handleMessage(msg: Message) {
      if (this@ExamActivity.isDestroyed) {
        examTimer?.cancel()
        return
      }

      textExamTimer.text = ExamFormatter.formatTimeLeft(examWithQuestions.exam, elapsedSeconds)
    }
  }

  private val elapsedSeconds: Long
    get() = timerStartedAt?.let { startedAt ->
      val now = Date()
      TimeUnit.MILLISECONDS.toSeconds(now.time - startedAt.time)
    } ?: 0

  private fun loadQuestions() {
    // defer delays the blocking cache read until subscription, and the subscription is tied to the
    // activity lifecycle.
    val single = Single.defer {
      val questionSerials = examWithQuestions.questions.map { it.questionId }
      Single.just(QuestionCache.getQuestionsBySerials(questionSerials)
          .blockingGet())
    }

    single.bindToLifecycle(this)
        .subscribe({ questions ->
          val questionsBySerial = questions.associateBy { it.serial }
          // Stored even when empty. An empty result or an error closes the screen without saving,
          // so a broken exam is not written back by onPause.
          this.questionsById = questionsBySerial

          if (questions.isEmpty()) {
            showToast("Unable to take exam")
            finishWithoutSaving()
          } else {
            showQuestions(questionsBySerial)
          }
        }, { e ->
          Timber.e(e)
          showToast("Unable to take exam")
          finishWithoutSaving()
        })
  }


  companion object ExamIntentFactory {
    private const val KEY_CURRENT_INDEX = "current_index"

    private const val REQUEST_CODE_LIST_QUESTIONS = 1

    private const val EXTRA_KEY_EXAM = "exam"
    private const val EXTRA_KEY_EXAM_QUESTIONS = "exam_questions"
    private const val EXTRA_KEY_EXAM_CONFIG = "examConfig"
    private const val EXTRA_KEY_EXAM_IS_RETAKING = "examIsRetaking"

    /**
     * Only the exam, display config and retake flag travel in the intent. The question list goes
     * into the App extras store, where canRestoreState reads it.
     */
    fun createIntent(context: Context,
        exam: InProgressExam,
        examQuestions: List<InProgressExamQuestion>,
        displayConfig: ExamDisplayConfig,
        isRetaking: Boolean?): Intent {
      val intent = Intent(context, ExamActivity::class.java)
      intent.putExtra(EXTRA_KEY_EXAM, exam)
      App.getInstance().putExtra(EXTRA_KEY_EXAM_QUESTIONS, examQuestions)
      intent.putExtra(EXTRA_KEY_EXAM_CONFIG, displayConfig)
      intent.putExtra(EXTRA_KEY_EXAM_IS_RETAKING, isRetaking)
      return intent
    }
  }

  override fun onBackPressed() {
    // Time spent on the quit dialog is not counted. Quitting calls plain finish, so examFinished
    // stays false and the following onPause still saves the exam.
    pauseTimer()

    MaterialDialog.Builder(this).apply {
      title(com.cyriro.clepbiology.R.string.exam_in_progress)
      content(com.cyriro.clepbiology.R.string.confirm_quit_exam)
      positiveText(com.cyriro.clepbiology.R.string.quit)
      onPositive { dialog, which -> finish() }
      negativeText(com.cyriro.clepbiology.R.string.cancel)
      onNegative { dialog, which -> resumeTimer() }
      show()
    }
  }

  override fun onPause() {
    // Banks the elapsed time before saving, so the saved durationSeconds includes the stretch that
    // just ended.
    pauseTimer()
    if (!examFinished) {
      val exam = examWithQuestions.exam
      ExamRepository.saveInProgressExam(exam, examWithQuestions.questions)
    }
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    resumeTimer()
  }

  private fun finishWithoutSaving() {
    // Setting the flag before finish stops onPause from saving the in-progress exam.
    examFinished = true
    finish()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(KEY_CURRENT_INDEX, viewPager.currentItem)

    val app = App.getInstance()
    // Stores the live question list, with its answers and submitted flags, so a recreated activity
    // gets current progress in canRestoreState.
    app.putExtra(EXTRA_KEY_EXAM_QUESTIONS, examWithQuestions.questions)
  }

  private fun isExplanationShown(): Boolean {
    return questionPagerAdapter.currentFragment()?.isExplanationShown ?: false
  }

  private fun toggleExplanation() {
    // The timer follows the explanation: toggleTimer pauses it while the explanation is open and
    // resumes it when it closes.
    toggleTimer()
  }

  private fun updateFlagButton() {
    val currentQuestion = currentQuestion() ?: return
    // Flags are kept by question id and read again on each page change, so the label matches the
    // question on screen.
    val label = if (FlaggedQuestions.isFlagged(currentQuestion.questionId)) {
      com.cyriro.clepbiology.R.string.unflag_question
    } else {
      com.cyriro.clepbiology.R.string.flag_question
    }
    buttonFlagQuestion.setText(label)
  }

  private fun toggleFlag() {
    val currentQuestion = currentQuestion() ?: return
    FlaggedQuestions.toggleFlag(currentQuestion.questionId)

    updateFlagButton()
  }

  private fun goToNextQuestion() {
    val currentIndex = viewPager.currentItem
    // On the last page Next becomes submit. The timer is paused first and resumes only if the
    // confirm dialog is cancelled.
    if (currentIndex == examWithQuestions.questions.size - 1) {
      pauseTimer()
      if (examWithQuestions.areAllQuestionsAnswered()) {
        submitExam()
      } else {
        MaterialDialog.Builder(this).apply {
          title(com.cyriro.clepbiology.R.string.exam_in_progress)
          content(com.cyriro.clepbiology.R.string.confirm_unfinished_exam_submission)
          positiveText(com.cyriro.clepbiology.R.string.submit_test)
          onPositive { _, _ -> submitExam() }
          negativeText(com.cyriro.clepbiology.R.string.cancel)
          onNegative { _, _ -> resumeTimer() }
          show()
        }
      }
    } else {
      viewPager.setCurrentItem(viewPager.currentItem + 1, true)
    }
  }

  private fun goToPreviousQuestion() {
    viewPager.setCurrentItem(viewPager.currentItem - 1, true)
  }

  private fun submitCurrentQuestion() {
    // A submitted question is locked: its fragment switches to IS_COMPLETE and the submit button
    // is hidden by updateNavigation.
    this.currentQuestion()?.submitted = true
    updateNavigation()
    questionPagerAdapter.currentFragment()?.setMode(QuestionFragment.Mode.IS_COMPLETE)
  }

  private fun pauseTimer() {
    // Banks the running stretch: started at T and paused at T+30 s adds 30 to durationSeconds.
    // Clearing timerStartedAt makes a later resume add 0.
    examWithQuestions.exam.durationSeconds = examWithQuestions.exam.durationSeconds + elapsedSeconds
    timerStartedAt = null

    iconPause.animate().alpha(1f)
    examTimer?.let { timer ->
      timer.cancel()
      timer.purge()
    }
    examTimer = null

    timerRunning = false
  }

  private fun resumeTimer() {
    // Also safe to call while running: the current stretch is banked and a new one starts, so no
    // second is counted twice. A new Timer starts only when none is running.
    examWithQuestions.exam.durationSeconds = examWithQuestions.exam.durationSeconds + elapsedSeconds
    timerStartedAt = Date()
    if (!timerRunning) {
      startTimer()
    }

    iconPause.animate().alpha(0f)
  }

  private fun canShowExplanation(): Boolean {
    val currentQuestion = currentQuestion()!!

    return currentQuestion.answersJson != null && displayMode == QuestionFragment.Mode.SHOW_AS_I_GO
        || displayMode == QuestionFragment.Mode.IS_COMPLETE
  }

  private fun startTimer() {
    Timber.d("Starting timer")
    timerRunning = true

    if (examTimer == null) {
      examTimer = Timer("Exam Timer")
    }

    // Ticks start at once and then every second. Each tick only posts a message, and the countdown
    // text is redrawn on the main thread.
    examTimer?.scheduleAtFixedRate(object : TimerTask() {
      override fun run() {
        timerHandler.obtainMessage(1).sendToTarget()
      }
    }, 0, 1000)
  }

  override fun onAnswerSelected(answer: String) {
    val currentQuestion = currentQuestion()!!
    // Choosing an answer also submits it, so the answer counts as final straight away.
    currentQuestion.answersJson = answer
    currentQuestion.submitted = true

    updateNavigation()
  }

  private fun toggleTimer() {
    val fragment = questionPagerAdapter.currentFragment()
    fragment?.toggleExplanation()
    if (fragment != null && fragment.isExplanationShown) {
      pauseTimer()
    } else {
      resumeTimer()
    }

    updateExplanationButton()
  }

  private fun currentQuestion(): InProgressExamQuestion? {
    return examWithQuestions.questions.getOrNull(viewPager.currentItem)
  }

  override fun getSelectedAnswers(question: Question): Set<String> {
    // Looks up the exam entry by serial and wraps its single stored answer. A question not in this
    // exam gives an empty set.
    val inProgressQuestion = examWithQuestions.questions.firstOrNull({ it.questionId == question.serial })
    val answer = inProgressQuestion?.answersJson
    return if (answer != null) setOf(answer) else emptySet()
  }

  private fun openExamMetrics(exam: Exam) {
    startActivity(ExamMetricsDetailActivity.createIntent(this, exam))
    finish()
  }

  private fun trackExamEvent() {
    AnalyticsTracker.trackExamSubmission()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    when (requestCode) {
      REQUEST_CODE_LIST_QUESTIONS -> if (resultCode == Activity.RESULT_OK) {
        // A missing index gives -1, which is ignored, so the pager stays where it was.
        val index = data!!.getIntExtra("index", -1)
        if (index > -1) {
          viewPager.setCurrentItem(index, true)
        }
      }
    }
  }

  private fun updateNavigation() {
    updateFlagButton()

    val currentIndex = viewPager.currentItem
    // The last page relabels Next as the score action, matching the submit path in
    // goToNextQuestion.
    if (currentIndex == examWithQuestions.questions.size - 1) {
      textNext.text = "SCORE"
      textNext.setTextColor(androidx.core.content.ContextCompat.getColor(this, com.cyriro.clepbiology.R.color.primary))
    } else {
      textNext.setText(com.cyriro.clepbiology.R.string.next)
      textNext.setTextColor(androidx.core.content.ContextCompat.getColor(this, com.cyriro.clepbiology.R.color.slate))
    }

    if (viewPager.currentItem == 0) {
      Timber.d("Hiding back button since on first item")
      // Fades out and then removes the back button on the first page. It fades back in only when
      // it was GONE, so it does not flicker on later pages.
      buttonPrev.animate().alpha(0f).withEndAction { buttonPrev.visibility = View.GONE }
    } else if (buttonPrev.visibility == View.GONE) {
      buttonPrev.alpha = 0f
      buttonPrev.visibility = View.VISIBLE
      buttonPrev.animate().alpha(1f)
    }

    val totalQuestions = examWithQuestions.questions.size
    val currentQuestionNumber = viewPager.currentItem+1
    this.toolbar.title = "${currentQuestionNumber}/$totalQuestions"

    updateProgressBar()

    if (canShowExplanation()) {
      buttonShowExplanation.visibility = View.VISIBLE
    } else {
      buttonShowExplanation.visibility = View.GONE
    }
    buttonSubmit.visibility = View.GONE

    updateExplanationButton()
    // Any navigation restarts a stopped timer, for example after an open explanation paused it.
    if (!timerRunning) {
      resumeTimer()
    }
  }

  private fun updateExplanationButton() {
    if (!isExplanationShown()) {
      buttonShowExplanation.setText(com.cyriro.clepbiology.R.string.show_explanation)
    } else {
      buttonShowExplanation.setText(com.cyriro.clepbiology.R.string.hide_explanation)
    }
  }

  private val windowSize by lazy {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    size
  }

  private fun updateProgressBar() {
    // progress() is treated as a percentage of the window width: 40 on a 1080 px wide window gives
    // a 432 px bar.
    val percent = examWithQuestions.progress() / 100.0
    progressBar.layoutParams.width = (windowSize.x * percent).toInt()
    progressBar.requestLayout()
  }

  private fun submitExam() {
    startGimbal()

    val dialog = DialogFactory.showLoadingDialog(this,
        getString(com.cyriro.clepbiology.R.string.grading_exam),
        false)

    // The loading dialog cannot be dismissed. On success examFinished is set before leaving, so
    // onPause does not save the graded exam as in progress again. On failure an indefinite
    // snackbar lets the user retry the whole grading.
    ExamRepository.gradeExam(examWithQuestions.exam, examWithQuestions.questions, isRetaking)
        .bindToLifecycle(this)
        .subscribe({ exam ->
          examFinished = true
          stopGimbal()
          dialog.dismiss()

          trackExamEvent()

          SyncAfterExamJob.schedule()

          openExamMetrics(exam)
          EventBus.getDefault()
              .post(ExamFinishedEvent())
          finish()
        }, { e ->
          stopGimbal()
          dialog.dismiss()
          Timber.e(e, "couldn't store exam")
          val snackbar = Snackbar.make(rootView, com.cyriro.clepbiology.R.string.unable_to_save_exam, Snackbar.LENGTH_INDEFINITE)
          snackbar.setAction(com.cyriro.clepbiology.R.string.retry) { submitExam() }
          snackbar.show()
        })
  }

  private fun showQuestions(questionsBySerial: Map<String, Question>) {
    val fragmentManager = supportFragmentManager

    val items = examWithQuestions.questions.map { inProgressExamQuestion ->
      val question = questionsBySerial[inProgressExamQuestion.questionId]!!
      ExamQuestionPair(inProgressExamQuestion, question)
    }

    // The lambda reads displayMode each time it is called, not once when the adapter is built.
    this.questionPagerAdapter = QuestionPagerAdapter(fragmentManager, items) {
      displayMode
    }
    viewPager.adapter = questionPagerAdapter
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

      }

      override fun onPageSelected(position: Int) {
        updateNavigation()
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })

    updateProgressBar()

    val index = savedPageIndex ?: displayConfig.startingIndex
    // The explicit updateNavigation below sets up the toolbar, buttons and timer for the first
    // shown page, even when no page change is reported.
    viewPager.setCurrentItem(index, false)

    this.updateNavigation()
  }
}
