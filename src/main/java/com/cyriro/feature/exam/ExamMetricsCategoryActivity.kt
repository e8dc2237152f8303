/*
 * Shows one exam's question records in pager tabs, with an optional knowledge area shown as the
 * subtitle. exam and records are passed through the app-wide extras store under two fixed keys
 * instead of the intent. createIntent writes them, canRestoreState reads them back and fails if
 * either one is missing, and onSaveInstanceState writes them again. setupView builds the
 * ExamCategoryPagerAdapter from those records, onResume refreshes it, and selecting a record opens
 * ReviewExamActivity.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.clepbiology.R
import com.cyriro.cache.Exam
import com.cyriro.model.QuestionRecord
import kotlinx.android.synthetic.main.activity_exam_metrics_category.*

class ExamMetricsCategoryActivity : BaseActivity(), ExamQuestionsFragment.Listener {

    // Both lateinit fields are set only by canRestoreState, and reading them before that throws.
    lateinit var exam: Exam
    lateinit var records: List<QuestionRecord>
    // This is null when the intent has no knowledge-area extra; it is used as the toolbar subtitle
    // and passed to the pager adapter.
    private var knowledgeArea: String? = null

    private lateinit var pagerAdapter: ExamCategoryPagerAdapter

    override fun canRestoreState(inState: Bundle?): Boolean {
        knowledgeArea = intent.getStringExtra(EXTRA_KNOWLEDGE_AREA)
        // These keys match those written by createIntent and onSaveInstanceState.
        val cachedExam: Exam? = App.instance.getExtra("ExamMetricsDetailActivity.exam")
        val cachedRecords: List<QuestionRecord>? = App.instance.getExtra("ExamMetricsDetailActivity.records")
        if (cachedExam != null && cachedRecords != null) {
            exam = cachedExam
            records = cachedRecords
            return true
        }
        // Returns false if either value is missing from the cache, even when the other one is
        // present.
        return false
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume; pagerAdapter is lateinit and assigned in setupView, so it
        // throws if it runs first.
        refreshPages()
    }

    override fun onRecordSelected(examIndex: Int, records: List<QuestionRecord>, record: QuestionRecord) {
        // Passes on the list and index supplied by the fragment, together with the activity's
        // exam.
        val intent = ReviewExamActivity.newIntent(this, exam, records, examIndex)
        startActivity(intent)
    }

    private fun refreshPages() {
        pagerAdapter.refresh()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // The default instance state is only saved below API 24
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(outState)
        }
        // Exam and records are kept in the app-wide cache instead of the bundle
        App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
        App.instance.putExtra("ExamMetricsDetailActivity.records", records)
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_metrics_category, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.detailed_question_review)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.subtitle = knowledgeArea
        // The adapter gets the already-restored records and the optional knowledge area.
        pagerAdapter = ExamCategoryPagerAdapter(supportFragmentManager, this, records, knowledgeArea)
        viewPager.adapter = pagerAdapter
        // The tabs follow the pager's pages.
        tabLayout.setupWithViewPager(viewPager)
    }

    companion object {
        private const val EXTRA_KNOWLEDGE_AREA = "exam_knowledge_area"

        fun createIntent(
                context: Context,
                exam: Exam,
                knowledgeArea: String?,
                records: List<QuestionRecord>
        ): Intent {
            val intent = Intent(context, ExamMetricsCategoryActivity::class.java)
            // This overwrites anything cached under these keys, so the most recently built intent
            // sets what the next instance restores.
            App.instance.putExtra("ExamMetricsDetailActivity.exam", exam)
            intent.putExtra(EXTRA_KNOWLEDGE_AREA, knowledgeArea)
            App.instance.putExtra("ExamMetricsDetailActivity.records", records)
            return intent
        }
    }
}
