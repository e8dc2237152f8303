/*
 * Shows the exam's questions in a list and returns the tapped row's position to the caller. The
 * records travel through App.instance extras under "ExamQuestionListActivity.records", while the
 * answer-status flag and the current index travel in the Intent. canRestoreState loads the
 * records, onSaveInstanceState stores them again, and setupView builds RecordListAdapter from
 * them. A row tap sets RESULT_OK with the position under "index" and closes the screen through the
 * overridden finish, which plays the slide animation.
 */
package com.cyriro.feature.exam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.model.ExamQuestionListItem
import com.cyriro.ui.SpacingItemDecoration
import kotlinx.android.synthetic.main.activity_exam_question_list.*

class ExamQuestionListActivity : BaseActivity() {

    companion object {

        fun createIntent(context: Context, records: List<ExamQuestionListItem>, showAnswerStatus: Boolean, currentIndex: Int): Intent {
            val intent = Intent(context, ExamQuestionListActivity::class.java)
            // Only the records go into the app store; the two plain values are Intent extras, read
            // in setupView.
            App.instance.putExtra("ExamQuestionListActivity.records", records)
            intent.putExtra("show_answer_status", showAnswerStatus)
            intent.putExtra("current_index", currentIndex)
            return intent
        }
    }

    private lateinit var records: List<ExamQuestionListItem>

    private lateinit var questionAdapter: RecordListAdapter

    override fun canRestoreState(bundle: Bundle?): Boolean {
        // Without stored records the activity cannot be built, so false is returned and records
        // stays unassigned.
        val records = App.instance.getExtra("ExamQuestionListActivity.records") as List<ExamQuestionListItem>?
        if (records == null) {
            return false
        }
        this.records = records
        return true
    }

    override fun finish() {
        super.finish()
        // Row selection closes the screen through this override, so it always leaves with the
        // do_nothing and slide_from_top transition.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_from_top)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.instance.putExtra("ExamQuestionListActivity.records", records)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_question_list, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Missing extras fall back to showing answer status and to index 0.
        val showAnswerStatus = intent.getBooleanExtra("show_answer_status", true)
        val currentIndex = intent.getIntExtra("current_index", 0)

        questionAdapter = RecordListAdapter(records, showAnswerStatus,
                currentIndex) { index ->
            val data = Intent()
            data.putExtra("index", index)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = questionAdapter
        list.addItemDecoration(SpacingItemDecoration(this))
        // Scrolls so the row for the current question is visible when the list opens.
        list.scrollToPosition(currentIndex)
    }
}
