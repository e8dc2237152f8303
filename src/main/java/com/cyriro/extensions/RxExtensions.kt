/*
 * Wraps Rx streams so work subscribes on the io scheduler, results arrive on the Android main
 * thread, and AutoDispose disposes the subscription when a lifecycle scope ends. The with
 * overloads take the scope provider from a BaseActivity, BaseFragment or BaseBottomSheet, while
 * bindToLifecycle builds one from any LifecycleOwner. Callers subscribe on the returned proxy
 * instead of the raw stream.
 */
package com.cyriro.extensions

import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseBottomSheet
import com.cyriro.base.BaseFragment
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.MaybeSubscribeProxy
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Applies threading before the scope so disposal covers the whole threaded chain; the three with
 * overloads differ only in where scopeProvider comes from.
 */
fun <T> Observable<T>.with(
    baseActivity: BaseActivity): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseActivity.scopeProvider))
}

fun <T> Observable<T>.with(
    baseFragment: BaseFragment): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseFragment.scopeProvider))
}

fun <T> Observable<T>.with(
    baseBottomSheet: BaseBottomSheet): ObservableSubscribeProxy<T> {
    return this.fromIoToMainThread().`as`(AutoDispose.autoDisposable(baseBottomSheet.scopeProvider))
}

/**
 * subscribeOn moves the subscription, and so upstream work, onto io; observeOn switches only the
 * downstream emissions to the main thread.
 */
fun <T> Observable<T>.fromIoToMainThread(): Observable<T> {
    return this
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Runs on the io thread, reports on the main thread, and is disposed with [owner]'s lifecycle
 * (a BaseActivity, BaseFragment or BaseBottomSheet).
 */
fun <T> Single<T>.bindToLifecycle(owner: LifecycleOwner): SingleSubscribeProxy<T> {
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner)))
}

/**
 * Follows the Single pattern, but autoDisposable is given an explicit Any type argument because a
 * Completable carries no value type.
 */
fun Completable.bindToLifecycle(owner: LifecycleOwner): CompletableSubscribeProxy {
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(owner)))
}

/**
 * Reuses fromIoToMainThread rather than repeating the scheduler pair.
 */
fun <T> Observable<T>.bindToLifecycle(owner: LifecycleOwner): ObservableSubscribeProxy<T> {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner)))
}

fun <T> Maybe<T>.bindToLifecycle(owner: LifecycleOwner): MaybeSubscribeProxy<T> {
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner)))
}
