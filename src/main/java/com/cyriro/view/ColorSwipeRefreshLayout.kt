/*
 * A SwipeRefreshLayout that sets its spinner colours to the app's primary and accent colours in
 * both constructors, so inflated and code-built instances match.
 */
package com.cyriro.view

import android.content.Context
import android.util.AttributeSet

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cyriro.clepbiology.R

class ColorSwipeRefreshLayout : SwipeRefreshLayout {
  constructor(context: Context) : super(context) {
    setColorSchemeResources(R.color.primary, R.color.accent)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    setColorSchemeResources(R.color.primary, R.color.accent)
  }
}
