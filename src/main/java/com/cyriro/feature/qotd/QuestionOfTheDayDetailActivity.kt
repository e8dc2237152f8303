/*
 * Shows a question of the day that was already attempted, in completed mode with its recorded
 * answers. The `QuestionRecord` travels through `App.instance` extras under "record", not through
 * the intent. `createIntent` and `onSaveInstanceState` store it there, and `canRestoreState` reads
 * it back. The toolbar shows the attempt date, and a button toggles the hosted fragment's
 * explanation.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.data.Question
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.model.QuestionRecord
import com.cyriro.platform.DateUtils
import kotlinx.android.synthetic.main.activity_question_of_the_day_detail.*

class QuestionOfTheDayDetailActivity : BaseActivity(), QuestionFragment.QuestionListener {

    private lateinit var record: QuestionRecord

    override fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        // Returns false when no record is stored. `record` is lateinit, so reading it before this
        // succeeds throws.
        record = App.instance.getExtra("record") ?: return false
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The record is stored again so that `canRestoreState` finds it when the activity is
        // recreated.
        App.instance.putExtra("record", record)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_question_of_the_day_detail, container, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.qotd_detail_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // A record with no date shows "N/A", which fills the placeholder in the
        // `qotd_detail_attempted` string.
        val attemptedDate = record.metric.qotdDate?.let { DateUtils.dateFormat.format(it) } ?: "N/A"
        val subtitle = String.format(getString(R.string.qotd_detail_attempted), attemptedDate)
        toolbar.subtitle = subtitle

        // After recreation, the fragment manager already holds the tagged fragment. Reusing it
        // avoids stacking a second copy.
        var fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_QUESTION) as? QuestionFragment
        if (fragment == null) {
            // Without a stored date, the fragment's start time falls back to the current time.
            val startTime = record.metric.qotdDate?.time ?: System.currentTimeMillis()
            fragment = QuestionFragment.newInstance(record.question, QuestionFragment.Mode.IS_COMPLETE, startTime)
            // place the question fragment in its container and commit the transaction
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.root_question_fragment, fragment, FRAGMENT_QUESTION)
            transaction.commit()
        }

        buttonShowExplanation.setOnClickListener {
            // `fragment` is the reused or the newly created instance, whichever branch ran.
            fragment.toggleExplanation()
        }
    }

    // The shown answers always come from the stored record. New selections are ignored by
    // `onAnswerSelected`.
    override fun getSelectedAnswers(question: Question): Set<String> = record.selectedAnswers()

    override fun onAnswerSelected(answer: String) {}

    companion object {
        private const val FRAGMENT_QUESTION = "question_frag"

        fun createIntent(context: Context, record: QuestionRecord): Intent {
            // The record is put into the extras before the intent is built, and the intent carries
            // nothing else.
            App.instance.putExtra("record", record)

            return Intent(context, QuestionOfTheDayDetailActivity::class.java)
        }
    }
}
