/*
 * Builds a QuestionFragment for each exam question from its question, the current mode and the
 * exam question's seed. It keeps the page the pager shows so that callers can reach it.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.model.ExamQuestionPair

/**
 * Pages the questions of an exam being taken, each shown in the mode [modeProvider] gives when it is created.
 */
class QuestionPagerAdapter(
    fm: FragmentManager,
    private val items: List<ExamQuestionPair>,
    private val modeProvider: () -> QuestionFragment.Mode
) : FragmentStatePagerAdapter(fm) {

    private var primaryFragment: QuestionFragment? = null

    fun currentFragment(): QuestionFragment? = primaryFragment

    override fun getCount() = items.size

    override fun getItem(position: Int): Fragment {
        val item = items[position]
        // The mode is read each time a page is created, so a change applies only to pages built
        // afterwards.
        return QuestionFragment.newInstance(item.question, modeProvider(), item.examQuestion.seed)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        primaryFragment = obj as QuestionFragment
        super.setPrimaryItem(container, position, obj)
    }
}
