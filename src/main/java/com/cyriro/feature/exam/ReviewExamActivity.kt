/*
 * Reviews an exam's question records one per ViewPager page, with previous/next, flag, explanation
 * and view-all controls. The exam and records travel through App's extra store rather than the
 * intent. newIntent and onSaveInstanceState put them there, and canRestoreState reads them back,
 * returning false if either is missing. Only the starting index rides in the intent.
 * updateControls re-derives button labels, the toolbar counter and the previous button's
 * visibility from the current page whenever the page changes or a flag is toggled.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.cyriro.App
import com.cyriro.cache.Exam
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.data.Question
import com.cyriro.model.ExamQuestionListItem
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.FlaggedQuestions
import timber.log.Timber

class ReviewExamActivity : BaseActivity(), QuestionFragment.QuestionListener {

  companion object Launcher {
    // Request code for the "view all" question list screen
    private const val REQUEST_MODIFY_QUESTION = 1

    fun newIntent(
        context: Context,
        exam: Exam,
        records: List<QuestionRecord>,
        startingIndex: Int
    ): Intent {
      val intent = Intent(context, ReviewExamActivity::class.java)
      // Exam and records are held in the App store under keys that canRestoreState and
      // onSaveInstanceState also use; the intent carries only the index.
      App.getInstance().putExtra("exam", exam)
      App.getInstance().putExtra("records", records)
      intent.putExtra("starting_index", startingIndex)
      return intent
    }

  }

  private lateinit var exam: Exam
  private lateinit var records: List<QuestionRecord>

  /**
   * Indexes records by the pager's current item, which lines up because the pager adapter is built
   * from the same list.
   */
  private val currentRecord: QuestionRecord
    get() {
      val viewPager = findViewById<ViewPager>(R.id.viewPager)
      return records[viewPager.currentItem]
    }

  /**
   * False when the pager has no current fragment yet.
   */
  private val isExplanationShown: Boolean
    get() {
      return questionPagerAdapter.currentFragment?.isExplanationShown ?: false
    }

  private lateinit var questionPagerAdapter: ReviewQuestionPagerAdapter

  override fun canRestoreState(savedInstanceState: Bundle?): Boolean {
    val exam = App.getInstance().getExtra<Exam>("exam")
    val records = App.getInstance().getExtra<List<QuestionRecord>>("records")
    if (exam == null || records == null) {
      return false
    }

    // setupView and the other members read these lateinit fields, so they must be assigned before
    // those run.
    this.exam = exam
    this.records = records
    return true
  }

  override fun createView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.activity_review_exam, container, false)
  }

  override fun setupView(view: View, savedInstanceState: Bundle?) {
    findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v -> onBackPressed() }
    findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.view_all)
    findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item ->
      if (item.itemId == R.id.action_view_all) {
        val index = findViewById<ViewPager>(R.id.viewPager).currentItem
        // Each list item carries the question, its flag state and whether it was answered
        // correctly. The index picked on the list screen comes back through onActivityResult.
        val items = records.mapTo(ArrayList(records.size)) {
          ExamQuestionListItem(it.question, FlaggedQuestions.isFlagged(it.metric.questionSerial),
              it.answerRecord.isCorrectAnswer)
        }
        val intent = ExamQuestionListActivity.createIntent(this, items, true, index)
        startActivityForResult(intent, REQUEST_MODIFY_QUESTION)
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.do_nothing)
        return@setOnMenuItemClickListener true
      }
      false
    }
    findViewById<TextView>(R.id.textNext).setOnClickListener { v ->
      val viewPager = findViewById<ViewPager>(R.id.viewPager)
      // On the last page Next acts as done and leaves the screen; with 10 records, pressing it on
      // item 9 calls onBackPressed.
      if (viewPager.currentItem < records.size - 1) {
        findViewById<ViewPager>(R.id.viewPager).setCurrentItem(findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
      } else {
        onBackPressed()
      }
    }
    findViewById<LinearLayout>(R.id.buttonPrev).setOnClickListener { v ->
      findViewById<ViewPager>(R.id.viewPager).setCurrentItem(findViewById<ViewPager>(R.id.viewPager).currentItem - 1, true)
    }
    findViewById<Button>(R.id.buttonFlagQuestion).setOnClickListener { v ->
      val record = currentRecord
      // The flag toggles through FlaggedQuestions, and updateControls then redraws the button
      // label from the stored state.
      FlaggedQuestions.toggleFlag(record.metric.questionSerial)
      updateControls()
    }
    findViewById<Button>(R.id.buttonShowExplanation).setOnClickListener { v -> toggleExplanation() }

    questionPagerAdapter = ReviewQuestionPagerAdapter(supportFragmentManager, records)
    findViewById<ViewPager>(R.id.viewPager).adapter = questionPagerAdapter
    findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      override fun onPageSelected(position: Int) {
        updateControls()
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })
    // Defaults to the first page when the extra is absent.
    val startingIndex = intent.getIntExtra("starting_index", 0)
    findViewById<ViewPager>(R.id.viewPager).setCurrentItem(startingIndex, false)
    // Setting the item the pager already shows does not fire onPageSelected, so page 0 needs an
    // explicit refresh; for a starting index of 3 the listener does it.
    if (findViewById<ViewPager>(R.id.viewPager).currentItem == 0) {
      updateControls()
    }
  }

  /**
   * Selecting an answer does nothing here; answers shown come from getSelectedAnswers.
   */
  override fun onAnswerSelected(answer: String) {

  }

  override fun getSelectedAnswers(question: Question): Set<String> {
    // Linear search by question serial; an unknown question gets an empty set.
    val record = records.firstOrNull { it.question.serial == question.serial }
    return record?.selectedAnswers() ?: emptySet()
  }

  private fun toggleExplanation() {
    // With no current fragment nothing toggles, but the button label is still refreshed from
    // isExplanationShown.
    questionPagerAdapter.currentFragment?.toggleExplanation()
    updateExplanationButton()
  }

  private fun updateControls() {
    val record = currentRecord
    val flagged = FlaggedQuestions.isFlagged(record.question.serial)
    findViewById<Button>(R.id.buttonFlagQuestion).setText(if (flagged) R.string.unflag_question else R.string.flag_question)
    if (findViewById<ViewPager>(R.id.viewPager).currentItem == records.size - 1) {
      findViewById<TextView>(R.id.textNext).text = "DONE"
      findViewById<TextView>(R.id.textNext).setTextColor(ContextCompat.getColor(
          this, R.color.primary))
    } else {
      findViewById<TextView>(R.id.textNext).setText(R.string.next)
      findViewById<TextView>(R.id.textNext).setTextColor(ContextCompat.getColor(
          this, R.color.slate))
    }

    // The first page fades the previous button out and then removes it from layout. Later pages
    // restore it only if it is GONE, so moving between middle pages does not restart the fade-in.
    if (findViewById<ViewPager>(R.id.viewPager).currentItem == 0) {
      Timber.d("Hiding back button since on first item")
      findViewById<LinearLayout>(R.id.buttonPrev).animate().alpha(0f).withEndAction { findViewById<LinearLayout>(R.id.buttonPrev).visibility = View.GONE }
    } else if (findViewById<LinearLayout>(R.id.buttonPrev).visibility == View.GONE) {
      findViewById<LinearLayout>(R.id.buttonPrev).alpha = 0f
      findViewById<LinearLayout>(R.id.buttonPrev).visibility = View.VISIBLE
      findViewById<LinearLayout>(R.id.buttonPrev).animate().alpha(1f)
    }
    val size = records.size
    // One-based counter: item 2 of 10 records shows "3/10".
    val current = findViewById<ViewPager>(R.id.viewPager).currentItem + 1
    findViewById<Toolbar>(R.id.toolbar).title = "$current/$size"

    // The explanation label follows whichever fragment is now current, since each page keeps its
    // own explanation state.
    updateExplanationButton()
  }

  private fun updateExplanationButton() {
    if (!isExplanationShown) {
      findViewById<Button>(R.id.buttonShowExplanation).setText(R.string.show_explanation)
    } else {
      findViewById<Button>(R.id.buttonShowExplanation).setText(R.string.hide_explanation)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == REQUEST_MODIFY_QUESTION && resultCode == Activity.RESULT_OK) {
      // -1 marks a missing index, which leaves the page unchanged.
      val index = data!!.getIntExtra("index", -1)
      if (index > -1) {
        findViewById<ViewPager>(R.id.viewPager).setCurrentItem(index, true)
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Re-stores both values so canRestoreState can find them when the activity is recreated.
    App.getInstance().putExtra("exam", exam)
    App.getInstance().putExtra("records", records)
  }

}
