package com.cyriro.pager

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * A fragment pager adapter whose pages can be made again from fresh data with [refresh].
 */
abstract class BaseFragmentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
     * refresh shows fresh data.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    fun refresh() {
        notifyDataSetChanged()
    }
}
