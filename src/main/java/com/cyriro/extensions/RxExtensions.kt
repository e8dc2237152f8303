package com.cyriro.extensions

import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseBottomSheet
import com.cyriro.base.BaseFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.ObservableSubscribeProxy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.with(
    baseActivity: BaseActivity): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseActivity.scopeProvider))
}

fun <T> Observable<T>.with(
    baseFragment: BaseFragment): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseFragment.scopeProvider))
}

fun <T> Observable<T>.with(
    baseFragment: BaseBottomSheet): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseFragment.scopeProvider))
}

fun <T> Observable<T>.fromIoToMainThread(): Observable<T> {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
