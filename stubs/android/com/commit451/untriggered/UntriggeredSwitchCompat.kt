// Stand-in for Commit451's Untriggered (JitPack only, not served): a SwitchCompat whose checked state can be set
// without calling its OnCheckedChangeListener.
package com.commit451.untriggered

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat

class UntriggeredSwitchCompat @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : SwitchCompat(context, attrs) {

    private var listener: CompoundButton.OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setCheckedUntriggered(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
