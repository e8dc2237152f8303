/*
 * Lists every knowledge area with a checkbox and records checks and unchecks in the current
 * profile through addKnowledgeArea and removeKnowledgeArea. The adapter is built before loading,
 * so the QuestionCache metadata callback can hand it the full list of areas together with the
 * profile's selection.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.base.BaseFragment
import com.cyriro.clepbiology.R
import com.cyriro.cache.QuestionCache
import com.cyriro.extensions.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_create_exam_knowledge_areas.*
import timber.log.Timber

class KnowledgeAreasFragment : BaseFragment() {
    private lateinit var adapter: KnowledgeAreaAdapter

    companion object {
        fun create(): KnowledgeAreasFragment {
            val fragment = KnowledgeAreasFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private fun loadKnowledgeAreas() {
        QuestionCache.metadataSingle.bindToLifecycle(this)
            .subscribe({
                val knowledgeAreas = it.knowledgeAreas
                // This is a copy, so the adapter's in-place edits to the selection do not change
                // the profile's list directly.
                val selectedKnowledgeAreas = currentProfile.examBuilderKnowledgeAreas.toMutableList()
                // An empty saved selection is treated as all areas selected: with three areas in
                // the metadata and none saved, all three are checked and stored in the profile.
                if (selectedKnowledgeAreas.isEmpty()) {
                    selectedKnowledgeAreas.addAll(knowledgeAreas)
                    currentProfile.examBuilderKnowledgeAreas = selectedKnowledgeAreas
                }
                adapter.updateAreas(knowledgeAreas.toMutableList(), selectedKnowledgeAreas)
            }, {
                Timber.e(it)
                // On failure it only logs and shows a toast, so the list stays empty.
                Toast.makeText(activity, "Unable to load knowledge areas", Toast.LENGTH_SHORT).show()
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_create_exam_knowledge_areas, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before loadKnowledgeAreas, whose callback uses this lateinit property.
        adapter = KnowledgeAreaAdapter { knowledgeArea: String, isChecked: Boolean ->
            if (isChecked) {
                currentProfile.addKnowledgeArea(knowledgeArea)
            } else {
                currentProfile.removeKnowledgeArea(knowledgeArea)
            }
        }

        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        loadKnowledgeAreas()
    }
}
