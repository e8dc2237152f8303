/*
 * Pager adapter that supplies one UpgradeFragment per PaymentPath, in list order. It doubles as a
 * CardAdapter that exposes each page's card view and a shared base elevation.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.feature.upgrade.UpgradeFragment
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.platform.CardAdapter

class OnboardingPagerAdapter(
        private val context: Context,
        fm: FragmentManager,
        private val paymentPaths: List<PaymentPath>,
        private val mode: UpgradeMode) : FragmentStatePagerAdapter(fm), CardAdapter {

    /**
     * Holds the fragments created so far. getItem reuses one whose premiumPath matches before
     * creating another, and getCardView only finds pages held here.
     */
    private val pages: MutableList<UpgradeFragment> = ArrayList()

    fun indexOfPath(path: PaymentPath): Int {
        return paymentPaths.indexOf(path)
    }

    override fun getCount(): Int = paymentPaths.size

    override fun getItem(position: Int): Fragment {
        val path = paymentPaths[position]
        return pages.find { it.premiumPath == path } ?: UpgradeFragment.newInstance(path, mode).also { pages.add(it) }
    }

    fun getPaymentPath(index: Int): PaymentPath {
        return paymentPaths[index]
    }

    override fun getCardView(position: Int): CardView? {
        return pages.find { it.premiumPath == paymentPaths.getOrNull(position) }?.rootCard
    }

    override fun getBaseElevation(): Float {
        // Converts two dp to pixels and truncates to whole pixels. For example, a density of 2.625
        // gives 5.25, which is returned as 5.0.
        val elevation = 2 * context.resources.displayMetrics.density
        return elevation.toInt().toFloat()
    }
}
