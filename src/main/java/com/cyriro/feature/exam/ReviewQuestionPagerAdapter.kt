/*
 * Builds one complete-mode QuestionFragment per question record, seeded from its answer record,
 * and tracks the page the pager marks as primary in currentFragment.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.model.QuestionRecord

/**
 * Pages the answered questions of a finished exam, read only, their answers in the order the exam showed.
 */
class ReviewQuestionPagerAdapter(
    fm: FragmentManager,
    private val records: List<QuestionRecord>
) : FragmentStatePagerAdapter(fm) {

    var currentFragment: QuestionFragment? = null
        private set

    override fun getCount() = records.size

    override fun getItem(position: Int): Fragment {
        val record = records[position]
        return QuestionFragment.newInstance(record.question, QuestionFragment.Mode.IS_COMPLETE, record.answerRecord.seed)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // Every page here is a QuestionFragment, so the cast holds; the field stays null until the
        // pager first sets a primary page.
        currentFragment = obj as QuestionFragment
        super.setPrimaryItem(container, position, obj)
    }
}
