/*
 * Shows one exam question: its stem, an optional passage behind a details toggle, a shuffled
 * answer list whose adapter depends on the mode, and an explanation panel that the caller toggles.
 * The Question does not travel in the Bundle. newInstance and onSaveInstanceState put it into App
 * extras under a serial-based key, and canRestoreState reads it back. canRestoreState then
 * shuffles the answers with the seed from the arguments, so recreation gives the same order.
 * onViewCreated reads question, mode and answers, so canRestoreState must have returned true
 * before it runs. Answer taps and selection lookups go to the QuestionListener resolved in
 * onAttach.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.cyriro.App
import com.cyriro.base.BaseFragment
import com.cyriro.clepbiology.R
import com.cyriro.data.Question
import com.cyriro.platform.AnswerChecker
import com.cyriro.platform.HtmlFormatter
import kotlinx.android.synthetic.main.fragment_question.*
import java.io.File
import java.util.Random
import java.util.UUID

class QuestionFragment : BaseFragment() {

    private lateinit var question: Question
    /**
     * Assigned in setMode, once per mode change, to one of three adapter types.
     */
    private lateinit var adapterAnswers: RecyclerView.Adapter<*>
    private lateinit var adapterCorrectAnswers: CorrectAnswersAdapter
    /**
     * Answers in shuffled display order, fixed by the seed.
     */
    private lateinit var answers: List<String>
    var isExplanationShown = false
        private set
    private lateinit var mode: Mode
    /**
     * Lazy, so baseActivity is first read when an image is loaded.
     */
    private val imageFilesRootDir by lazy { baseActivity.filesDir }

    lateinit var listener: QuestionListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the listener takes priority over the host context.
        listener = when {
            parentFragment is QuestionListener -> parentFragment as QuestionListener
            getContext() is QuestionListener -> getContext() as QuestionListener
            else -> throw IllegalStateException(QuestionFragment::class.java.simpleName + " must be attached to a parent that implements the class passed in onAttach")
        }
    }

    override fun canRestoreState(savedInstanceState: Bundle?): Boolean {
        // Throws if the fragment was built without newInstance arguments.
        val serial = arguments?.getString(SERIAL_KEY)!!

        // A null result means the App extras no longer hold this question, and the method returns
        // false.
        val restoredQuestion = App.instance.getExtra(serialKey(serial)) as Question?
        mode = arguments?.getSerializable(MODE_KEY) as Mode
        if (restoredQuestion == null) {
            return false
        }
        question = restoredQuestion

        if (savedInstanceState != null) {
            mode = savedInstanceState.getSerializable(MODE_KEY) as Mode
        }

        // The random fallback applies only when arguments is null; a Bundle without the seed key
        // yields 0.
        val seed = arguments?.getLong(SEED_KEY) ?: UUID.randomUUID().toString().hashCode().toLong()
        answers = AnswerChecker.shuffledAnswers(question, Random(seed))
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        App.instance.putExtra(serialKey(question.serial), question)
        outState.putSerializable(MODE_KEY, mode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (listAnswers.getItemAnimator() as SimpleItemAnimator).supportsChangeAnimations = false

        val layoutManager = LinearLayoutManager(activity)
        listAnswers.layoutManager = layoutManager
        listAnswers.isNestedScrollingEnabled = false

        // Needs listAnswers and the listener, so it runs here rather than in canRestoreState.
        setMode(mode)

        // Falls back to the single answer field when the answers list is empty.
        adapterCorrectAnswers = CorrectAnswersAdapter(mutableListOf<String>().apply { if (question.answers.isEmpty()) add(question.answer) else addAll(question.answers) })
        listCorrectAnswers.setAdapter(adapterCorrectAnswers)

        // Starts hidden to match isExplanationShown being false.
        rootExplanation.visibility = View.GONE
        imageExplain.setOnClickListener {
            openImageViewer(question.explanationImage)
        }

        imagePassage.setOnClickListener {
            openImageViewer(question.passageImage)
        }

        imageQuestion.setOnClickListener {
            openImageViewer(question.questionImage)
        }

        buttonDetails.setOnClickListener {
            // detailsHidden starts true, so the first tap reveals the passage.
            detailsHidden = !detailsHidden
            bindPassage()
            updateDetailsButton()
        }

        bindQuestion()
        updateDetailsButton()
        bindPassage()
    }

    var detailsHidden = true

    private fun updateDetailsButton() {
        // The button is GONE for questions without details, but its label is still kept in step
        // with detailsHidden.
        buttonDetails.visibility = if (AnswerChecker.hasDetails(question)) View.VISIBLE else View.GONE
        buttonDetails.text = if (detailsHidden) "Show Details" else "Hide Details"
    }

    private fun bindPassage() {
        if (AnswerChecker.hasPassage(question)) {
            val passage = question.passage!!
            // Table HTML goes to the web view and other text to a styled TextView; at most one of
            // the two is visible.
            if (HtmlFormatter.containsTable(passage)) {
                textPassage.visibility = View.GONE
                webViewPassage.visibility = if (detailsHidden) View.GONE else View.VISIBLE
                webViewPassage.text = HtmlFormatter.wrapWithStyles(passage, "#475964")
                webViewPassage.setBackgroundColor(Color.TRANSPARENT)
            } else {
                textPassage.visibility = if (detailsHidden) View.GONE else View.VISIBLE
                textPassage.text = HtmlFormatter.toStyledText(passage)
                webViewPassage.visibility = View.GONE
            }
            // The passage image is loaded only while details are shown.
            if (detailsHidden) {
                imagePassage.visibility = View.GONE
            } else {
                loadImage(imagePassage, question.passageImage)
            }

        } else {
            textPassage.visibility = View.GONE
            webViewPassage.visibility = View.GONE
            imagePassage.visibility = View.GONE
        }
    }

    private fun bindQuestion() {
        val questionText = question.question
        // Same split as the passage, but the stem is always visible.
        if (HtmlFormatter.containsTable(questionText)) {
            textQuestion.visibility = View.GONE
            webViewQuestion.visibility = View.VISIBLE
            webViewQuestion.text = HtmlFormatter.wrapWithStyles(questionText, "#475964")
            webViewQuestion.setBackgroundColor(Color.TRANSPARENT)
        } else {
            textQuestion.visibility = View.VISIBLE
            textQuestion.text = HtmlFormatter.toStyledText(questionText)
            webViewQuestion.visibility = View.GONE
        }
        loadImage(imageQuestion, question.questionImage)
    }

    fun setMode(mode: Mode) {
        this.mode = mode
        // Asks the listener on every call, so a rebuilt adapter reflects the current selection.
        val selectedAnswers = listener.getSelectedAnswers(question)
        when (mode) {
            // NORMAL and SHOW_AS_I_GO receive only the first selected answer; IS_COMPLETE receives
            // the whole set.
            Mode.NORMAL -> adapterAnswers = AnswerAdapter(answers, selectedAnswers.firstOrNull()) { onAnswerSelected(it) }
            Mode.SHOW_AS_I_GO -> adapterAnswers = AnswerListAdapter(question, answers, selectedAnswers.firstOrNull()) { onAnswerSelected(it) }
            Mode.IS_COMPLETE -> adapterAnswers = CompleteAnswersAdapter(question, answers, selectedAnswers)
            else -> throw IllegalStateException("I don't know this mode")
        }
        listAnswers.adapter = adapterAnswers
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onAnswerSelected(answer: String) {
        listener.onAnswerSelected(answer)
    }

    /**
     * Resolves fileName against the app files directory; null hides the view instead of loading.
     */
    private fun loadImage(imageView: ImageView, fileName: String?) {
        if (fileName != null) {
            val file = File(imageFilesRootDir, fileName)
            Glide.with(this).load(file).into(imageView)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }
    }

    fun toggleExplanation() {
        // The flag flips even when the question has no explanation. For example, with no
        // explanation the first call sets it true but takes the else branch and keeps the answers
        // visible; the next call sets it false.
        isExplanationShown = !isExplanationShown

        if (isExplanationShown && AnswerChecker.hasExplanation(question)) {
            rootExplanation.visibility = View.VISIBLE
            if (AnswerChecker.hasExplanationText(question)) {
                val explanationString = AnswerChecker.explanationText(question)!!
                if (HtmlFormatter.containsTable(explanationString)) {
                    webViewExplanation.visibility = View.VISIBLE
                    webViewExplanation.text = HtmlFormatter.wrapWithStyles(explanationString, "#767676")
                    webViewExplanation.setBackgroundColor(Color.TRANSPARENT)
                    textExplain.visibility = View.GONE
                } else {
                    textExplain.visibility = View.VISIBLE
                    textExplain.text = HtmlFormatter.toStyledText(explanationString)
                    webViewExplanation.visibility = View.GONE
                }
            } else {
                webViewExplanation.visibility = View.GONE
                textExplain.visibility = View.GONE
            }
            loadImage(imageExplain, question.explanationImage)
            // The answer list and the explanation are never shown together.
            listAnswers.visibility = View.GONE
        } else {
            rootExplanation.visibility = View.GONE
            textExplain.visibility = View.GONE
            imageExplain.visibility = View.GONE
            webViewExplanation.visibility = View.GONE
            listAnswers.visibility = View.VISIBLE
        }
    }

    /**
     * A null name shows a snackbar instead of starting the viewer.
     */
    private fun openImageViewer(fileName: String?) {
        if (fileName != null) {
            val intent = ImageViewerActivity.createIntent(baseActivity, fileName)
            startActivity(intent)
        } else {
            baseActivity.showSnackbar("Image cannot be viewed")
        }
    }

    /**
     * Implemented by the parent fragment or the host; setMode calls getSelectedAnswers to seed the
     * adapters.
     */
    interface QuestionListener {

        fun onAnswerSelected(answer: String)

        fun getSelectedAnswers(question: Question): Set<String>

    }

    /**
     * Selects which answer adapter setMode installs.
     */
    enum class Mode {

        IS_COMPLETE,
        SHOW_AS_I_GO,
        NORMAL,

    }

    companion object {

        private const val SERIAL_KEY = "QuestionFragment.question_serial"
        private const val MODE_KEY = "mode"
        private const val SEED_KEY = "seed"

        /**
         * Puts the question into App extras immediately; the Bundle carries only its serial, the
         * mode and the seed.
         */
        fun newInstance(question: Question, mode: Mode, seed: Long): QuestionFragment {
            val fragment = QuestionFragment()
            val bundle = Bundle()
            bundle.putString(SERIAL_KEY, question.serial)
            App.instance.putExtra(serialKey(question.serial), question)
            bundle.putSerializable(MODE_KEY, mode)
            bundle.putLong(SEED_KEY, seed)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Appends the serial to SERIAL_KEY; serial "A1" gives
         * "QuestionFragment.question_serialA1".
         */
        private fun serialKey(serial: String): String {
            return "${SERIAL_KEY}${serial}"
        }

    }

}
