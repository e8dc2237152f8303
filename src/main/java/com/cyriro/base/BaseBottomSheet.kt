/*
 * Bottom sheet dialog base that gives subclasses a lifecycle-bound AutoDispose scope and typed
 * access to the hosting BaseActivity, and clears its view cache when the view is destroyed.
 */
package com.cyriro.base

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

open class BaseBottomSheet : BottomSheetDialogFragment() {

  val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }

  private var viewCache: HashMap<Int, View>? = null

  /**
   * Throws if the sheet is detached or hosted by another activity type.
   */
  val baseActivity: BaseActivity get() {
    return activity as BaseActivity
  }

  fun clearViewCache() {
    viewCache?.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }
}
