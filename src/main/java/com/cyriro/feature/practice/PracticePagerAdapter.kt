/*
 * Supplies the two practice pages, the exam setup wizard and the question of the day, to a
 * ViewPager. It records the fragment the pager last made primary, so callers can reach it through
 * currentFragment.
 */
package com.cyriro.feature.practice

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Adapter that creates the fragments for the two practice pages
 */
class PracticePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * This is written only by setPrimaryItem and stays null until the pager first sets a primary
     * item.
     */
    var currentFragment: Fragment? = null
        private set

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ExamPageFragment.CreateExamPagerFactory.create()
            1 -> QuestionOfTheDayFragment.QuestionOfTheDayFactory.create()
            else -> throw IllegalStateException("This position is not defined")
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * The pager calls this as the visible page settles, so currentFragment follows the page in
     * view.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (currentFragment != obj) {
            currentFragment = obj as Fragment?
        }
        super.setPrimaryItem(container, position, obj)
    }
}
