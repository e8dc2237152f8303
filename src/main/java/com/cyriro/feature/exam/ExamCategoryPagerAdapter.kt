/*
 * Builds one ExamQuestionsFragment per result category (all, correct, incorrect, flagged). Each
 * page gets the records that pass that category and the optional knowledge area, plus an
 * empty-state message. Titles, empty messages and categories are parallel arrays indexed by page
 * position.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.cyriro.clepbiology.R
import com.cyriro.model.QuestionRecord
import com.cyriro.pager.BaseFragmentPagerAdapter
import com.cyriro.platform.ExamRecordFilter
import com.cyriro.platform.ExamRecordFilter.Filter

/**
 * Pages an exam's question records by result category.
 */
class ExamCategoryPagerAdapter(
    fm: FragmentManager,
    context: Context,
    private var records: List<QuestionRecord>,
    private var knowledgeArea: String?
) : BaseFragmentPagerAdapter(fm) {

  private var primaryFragment: ExamQuestionsFragment? = null

  private var tabTitles: Array<String> = context.resources.getStringArray(R.array.tabs_metrics_categories)
  private var emptyMessages: Array<String> = context.resources.getStringArray(R.array.empty_message_metrics_categories)
  /**
   * Order must match the two string arrays: position 2 takes INCORRECT, emptyMessages[2] and
   * tabTitles[2]. getCount follows the titles array, so the other two arrays need at least as many
   * entries.
   */
  private var categories: Array<Filter> = arrayOf(Filter.ALL, Filter.CORRECT, Filter.INCORRECT, Filter.FLAGGED)

  private fun getCategoryAt(position: Int): Filter = categories[position]

  override fun getCount(): Int = tabTitles.size

  override fun getItem(position: Int): Fragment {
    // Filtering runs when the pager asks for a page, so each fragment receives the filtered list
    // as it was at that moment.
    val filteredRecords = ExamRecordFilter.filterRecords(records, getCategoryAt(position), knowledgeArea)
    return ExamQuestionsFragment.newInstance(position, filteredRecords, emptyMessages[position])
  }

  override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

  override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    // Identity comparison, so the cast and store run only when the pager reports a different
    // primary object; a page object that is not an ExamQuestionsFragment makes the cast throw.
    if (primaryFragment !== obj) {
      primaryFragment = obj as ExamQuestionsFragment
    }
    super.setPrimaryItem(container, position, obj)
  }
}
