/*
 * Hosts a three-page exam setup wizard in a ViewPager: test mode, knowledge areas and detailed
 * settings, with a page indicator and Previous/Next buttons. The pages are child fragments created
 * by a private state adapter. Every page change, whether from a swipe or a button press, runs
 * updateNavigationButtons. That method hides Previous on the first page and turns Next into START
 * on the last. Pressing Next on the last page hands control to the listener resolved in onAttach,
 * and resetPagerDelayed lets the owner send the pager back to the first page later.
 */
package com.cyriro.feature.practice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.commit451.inkpageindicator.InkPageIndicator
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseFragment

class ExamPageFragment : BaseFragment() {

    companion object CreateExamPagerFactory {
        fun create(): ExamPageFragment {
            return ExamPageFragment()
        }
    }

    /**
     * Implemented by the host; onAttach requires the parent fragment or the context to implement
     * it and throws otherwise.
     */
    interface CreateExamPagerListener {
        fun onLastPageConfirmed()
    }

    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var listener: CreateExamPagerListener

    /**
     * Button state is derived only from the pager's current item, so it can be called any number
     * of times. Indices 0 and 2 must stay in step with the three pages of CreateExamPagerAdapter.
     */
    private fun updateNavigationButtons() {
        val pager = requireView().findViewById<ViewPager>(R.id.viewPager)
        if (pager.currentItem == 0) {
            requireView().findViewById<LinearLayout>(R.id.buttonPrevious).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textNext).text = "NEXT"
            requireView().findViewById<TextView>(R.id.textNext).setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
        } else if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem == 2) {
            requireView().findViewById<LinearLayout>(R.id.buttonPrevious).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textNext).text = "START"
            requireView().findViewById<TextView>(R.id.textNext).setTextColor(ContextCompat.getColor(baseActivity, R.color.primary))
        } else {
            requireView().findViewById<LinearLayout>(R.id.buttonPrevious).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textNext).text = "NEXT"
            requireView().findViewById<TextView>(R.id.textNext).setTextColor(ContextCompat.getColor(baseActivity, R.color.slate))
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen pages and later rebuild them through
     * getItem, so getItem returns a new instance on every call.
     */
    private class CreateExamPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Any position past 2 throws, so adding a case here also requires raising getCount.
            return when (position) {
                0 -> CreateExamTestModeFragment.CreateExamTestModeFactory.create()
                1 -> KnowledgeAreasFragment.create()
                2 -> ExamDetailedSettingsFragment.create()
                else -> throw IllegalStateException("I do not know what fragment to inflate")
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attach the create exam behavior to the parent fragment, if one exists
        // otherwise fall back to the host context
        val parent = parentFragment
        // When both the parent fragment and the context implement the listener, the parent
        // fragment is used.
        if (parent != null && parent is CreateExamPagerListener) {
            listener = parent
        } else if (this.context is CreateExamPagerListener) {
            listener = this.context as CreateExamPagerListener
        } else {
            throw IllegalStateException("${ExamPageFragment::class.java.simpleName} must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_exam_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Because the adapter uses childFragmentManager, the page fragments are nested inside this
        // fragment.
        pagerAdapter = CreateExamPagerAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(value: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Swipes change the page without going through the button handlers, so the labels are
            // refreshed here as well.
            override fun onPageSelected(value: Int) {
                updateNavigationButtons()
            }
        })

        // The indicator follows the same pager, so its dots track swipes and button presses alike.
        requireView().findViewById<InkPageIndicator>(R.id.inkPageIndicator).setViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))


        requireView().findViewById<LinearLayout>(R.id.buttonNext).setOnClickListener {
            // For example, on page 1 Next moves to page 2 and relabels it START. A further press
            // on page 2 calls onLastPageConfirmed instead of moving.
            if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem < 2) {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
                updateNavigationButtons()
            } else if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem == 2) {

                // Notify the listener that the last page was confirmed
                listener.onLastPageConfirmed()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.buttonPrevious).setOnClickListener {
            if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem > 0) {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem - 1, true)
                updateNavigationButtons()
            }
        }

        // This sets the starting button state, since no page-selected callback runs for the
        // initial page.
        updateNavigationButtons()
    }

    /**
     * After delay milliseconds, jumps to the first page without animation. requireView() throws if
     * this is called while the fragment has no view.
     */
    fun resetPagerDelayed(delay: Long) {
        requireView().findViewById<ViewPager>(R.id.viewPager).postDelayed(object : Runnable {
            override fun run() {

                // The view may have been destroyed while the delay was pending, so it is checked
                // before the pager is touched.
                if (view != null) {
                    requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, false)
                }
            }
        }, delay)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
