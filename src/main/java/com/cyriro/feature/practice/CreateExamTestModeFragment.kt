/*
 * Lets the user choose between two exam test modes and stores the choice as 0 or 1 in the current
 * profile's examBuilderTestMode. When the view is created it checks the button that matches the
 * stored value, and then attaches listeners that write the value back whenever a button becomes
 * checked.
 */
package com.cyriro.feature.practice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.cyriro.clepbiology.R
import com.cyriro.base.BaseFragment

class CreateExamTestModeFragment : BaseFragment() {

    companion object CreateExamTestModeFactory {
        fun create(): CreateExamTestModeFragment {
            val fragment = CreateExamTestModeFragment()

            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    // MARK: Android Lifecycle - Fragment

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_exam_test_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val testMode = currentProfile.examBuilderTestMode
        // A stored value other than 0 or 1 leaves both buttons unchecked until the user picks one.
        when (testMode) {
            0 -> requireView().findViewById<RadioButton>(R.id.radioShowAtEnd).isChecked = true
            1 -> requireView().findViewById<RadioButton>(R.id.radioShowAsIGo).isChecked = true
            else -> {
            }
        }

        // The listeners are attached only after the initial check, so restoring the saved mode
        // does not trigger a write back to the profile.
        requireView().findViewById<RadioButton>(R.id.radioShowAtEnd).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                currentProfile.examBuilderTestMode = 0
            }
        }

        requireView().findViewById<RadioButton>(R.id.radioShowAsIGo).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                currentProfile.examBuilderTestMode = 1
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
