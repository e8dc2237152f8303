/*
 * Shows the question records for one index and reports taps to whichever parent fragment or host
 * context implements Listener. newInstance puts the index and empty message into the arguments and
 * the records into the App instance's extras under a key built from the index. onCreate reads the
 * records back, falling back to an empty list, and onSaveInstanceState writes them again.
 * onViewCreated binds them to an ExamRecordAdapter and shows the empty message when there are
 * none.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseFragment
import com.cyriro.model.QuestionRecord

class ExamQuestionsFragment : BaseFragment() {
    interface Listener {
        fun onRecordSelected(index: Int, records: List<QuestionRecord>, record: QuestionRecord)
    }

    companion object {
        fun newInstance(index: Int, records: List<QuestionRecord>?, emptyMessage: String): ExamQuestionsFragment {
            return ExamQuestionsFragment().apply {
                arguments = Bundle().apply {
                    putInt("index", index)
                    putString("empty_message", emptyMessage)
                }
                // The records are kept in the App instance, keyed by index, instead of the arguments bundle
                App.getInstance().putExtra(createKey(index), records)
            }
        }

        /**
         * Keys differ only by index, so two instances with the same index share one stored list.
         */
        private fun createKey(index: Int): String {
            return "ExamQuestionsFragment.exam_questions.$index"
        }
    }

    /**
     * Read lazily from the arguments on first use; the cast assumes newInstance created the
     * fragment.
     */
    private val index: Int by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get("index") as Int }
    private val emptyMessage: String by lazy(LazyThreadSafetyMode.NONE) { arguments!!.get("empty_message") as String }

    private lateinit var records: List<QuestionRecord>
    private lateinit var listener: Listener
    private lateinit var adapter: ExamRecordAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment implementing Listener takes precedence over the host context; if
        // neither implements it, attaching fails.
        listener = when {
            parentFragment != null && parentFragment is Listener -> parentFragment as Listener
            this.context is Listener -> this.context as Listener
            else -> throw IllegalStateException(ExamQuestionsFragment::class.java.simpleName + " must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields an empty list, which later shows the empty message.
        @Suppress("UNCHECKED_CAST")
        records = App.getInstance().getExtra(createKey(index)) as List<QuestionRecord>? ?: ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.cyriro.clepbiology.R.layout.fragment_exam_questions, container, false)
    }

    /**
     * Stores the current records again so that onCreate after recreation finds them under the same
     * key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.getInstance().putExtra(createKey(index), records)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = requireView().findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(activity)
        // The callback passes the full records list along with the tapped record and its position.
        adapter = ExamRecordAdapter { index, record ->
            listener.onRecordSelected(index, records, record)
        }
        adapter.setRecords(records)

        if (records.isEmpty()) {
            val textEmpty = requireView().findViewById<TextView>(R.id.textEmpty)
            textEmpty.text = emptyMessage
            textEmpty.visibility = View.VISIBLE
        }

        list.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
