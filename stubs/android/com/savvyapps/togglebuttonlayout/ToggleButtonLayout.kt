// Stand-in for savvyapps' ToggleButtonLayout (JitPack only, not served): a row of single-choice toggles read from app:menu.
package com.savvyapps.togglebuttonlayout

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuInflater
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

/**
 * One toggle of the layout, from one item of its menu.
 */
class Toggle(val id: Int, val title: CharSequence?)

class ToggleButtonLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val toggles = mutableListOf<Toggle>()
    private val selectedIds = mutableSetOf<Int>()
    private var onToggledListener: ((ToggleButtonLayout, Toggle, Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        val menuRes = (0 until (attrs?.attributeCount ?: 0))
                .firstOrNull { attrs!!.getAttributeName(it) == "menu" }
                ?.let { attrs!!.getAttributeResourceValue(it, 0) } ?: 0
        if (menuRes != 0) {
            val menu = PopupMenu(context, this).menu
            MenuInflater(context).inflate(menuRes, menu)
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                addToggle(Toggle(item.itemId, item.title))
            }
        }
    }

    fun setOnToggledListener(listener: (ToggleButtonLayout, Toggle, Boolean) -> Unit) {
        onToggledListener = listener
    }

    /**
     * Selects (or clears) the toggle [toggleId] without telling the listener; selecting one clears the others.
     */
    fun setToggled(toggleId: Int, toggled: Boolean) {
        if (toggled) {
            selectedIds.clear()
            selectedIds.add(toggleId)
        } else {
            selectedIds.remove(toggleId)
        }
        refresh()
    }

    private fun addToggle(toggle: Toggle) {
        toggles.add(toggle)
        val view = TextView(context)
        view.id = toggle.id
        view.text = toggle.title
        view.gravity = Gravity.CENTER
        view.isClickable = true
        view.setOnClickListener {
            if (!selectedIds.contains(toggle.id)) {
                setToggled(toggle.id, true)
                onToggledListener?.invoke(this, toggle, true)
            }
        }
        addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        refresh()
    }

    private fun refresh() {
        for (toggle in toggles) {
            val view = findViewById<TextView>(toggle.id) ?: continue
            val selected = selectedIds.contains(toggle.id)
            view.isSelected = selected
            view.alpha = if (selected) 1f else 0.5f
            view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
