/*
 * Shows every subject's progress in a list, which is sorted worst-first by default and can be
 * switched to best-first. The list is not put in the Intent. newIntent stores it in App extras
 * under "subjects", canRestoreState reads it back into the field, and onSaveInstanceState writes
 * it again so a recreated activity can find it. setupView reads that field, so canRestoreState
 * must have returned true first.
 */
package com.cyriro.feature.readiness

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
import com.cyriro.ui.SpacingItemDecoration
import com.cyriro.model.KnowledgeAreaSummary
import kotlinx.android.synthetic.main.activity_subject_progress.*

class SubjectProgressActivity : BaseActivity() {
    private lateinit var adapter: SubjectListAdapter
    // Assigned only in canRestoreState. Reading it before a successful restore throws, because it
    // is lateinit.
    private lateinit var subjects: List<KnowledgeAreaSummary>

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val app = App.instance
        // Puts the list back into the shared App extras so a later canRestoreState still finds it.
        app.putExtra(EXTRA_SUBJECT_LIST, subjects)
    }

    // Returns false when no list is stored under the key, leaving subjects unassigned.
    override fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        val app = App.instance
        (app.getExtra(EXTRA_SUBJECT_LIST) as List<KnowledgeAreaSummary>?)?.let { subjects ->
            this.subjects = subjects
            return true
        } ?: run {
            return false
        }
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_subject_progress, parent, false)
    }

    override fun setupView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.subject_progress_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)

        // Pull-to-refresh is turned off because the list comes from the extras and there is
        // nothing here to reload.
        swipeRefreshLayout.isEnabled = false

        // setup main content
        list.isNestedScrollingEnabled = false
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(SpacingItemDecoration(this))
        adapter = SubjectListAdapter(truncated = false, listener = object : SubjectListAdapter.SubjectListener {
            // Does nothing on this screen.
            override fun onSeeAllSubjectsClick(subjects: List<KnowledgeAreaSummary>) {
            }

            override fun onSubjectClick(subject: KnowledgeAreaSummary) {
                val intent = SubjectProgressDetailsActivity.createIntent(this@SubjectProgressActivity, subject)
                startActivity(intent)
            }
        })
        list.adapter = adapter
        adapter.setSubjects(subjects)

        // setup subject sort
        toggleSort.setToggled(R.id.toggle_worst_subject, true)
        adapter.sortSubjects(showWorstFirst = true)
        toggleSort.setOnToggledListener { toggleableView, toggleButton, isChecked ->
            when (toggleButton.id) {
                R.id.toggle_worst_subject -> {
                    adapter.sortSubjects(showWorstFirst = true)
                }
                R.id.toggle_best_subject -> {
                    adapter.sortSubjects(showWorstFirst = false)
                }
            }
        }
    }

    companion object Launcher {
        private const val EXTRA_SUBJECT_LIST = "subjects"

        /**
         * Only the target class goes into the Intent. The subjects travel through App.instance
         * extras, which any later call with the same key overwrites.
         */
        fun newIntent(context: Context, subjects: List<KnowledgeAreaSummary>): Intent {
            val intent = Intent(context, SubjectProgressActivity::class.java)
            App.instance.putExtra(EXTRA_SUBJECT_LIST, subjects)
            return intent
        }
    }
}
