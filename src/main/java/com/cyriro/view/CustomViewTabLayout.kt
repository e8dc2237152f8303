/*
 * A TabLayout that gives tabs added through the three-argument addTab the R.layout.tab custom
 * view.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.tabs.TabLayout
import com.cyriro.clepbiology.R

class CustomViewTabLayout : TabLayout {
  constructor(context: Context) : super(context) {}

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

  override fun addTab(tab: TabLayout.Tab, position: Int, setSelected: Boolean) {
    // Set before super.addTab so the tab already carries its custom view when it is inserted.
    tab.setCustomView(R.layout.tab)
    super.addTab(tab, position, setSelected)
  }
}
