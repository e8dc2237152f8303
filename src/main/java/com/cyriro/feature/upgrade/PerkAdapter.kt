package com.cyriro.feature.upgrade

import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.aloy.a
import com.cyriro.analytics.AnalyticsTracker

class PerkAdapter(
        private val paymentPath: PaymentPath,
        mode: UpgradeMode
) : a<Perk, PerkViewHolder>(
        bindItem = { holder, _, item -> holder.bind(item) }
) {

    init {
        a { parent, index ->
            val viewHolder = PerkViewHolder.Factory.create(parent)

            // Use a smaller 8dp icon for the dots in the free view
            if (paymentPath == PaymentPath.Free) {
                val layoutParams = viewHolder.icon.layoutParams
                layoutParams.width = (8 * parent.context.resources.displayMetrics.density).toInt()
                layoutParams.height = layoutParams.width
                viewHolder.icon.layoutParams = layoutParams
            }

            viewHolder.buttonDisclaimer.setOnClickListener {
                val perk = a()[com.commit451.adapterlayout.a.a(viewHolder)]
                val builder = MaterialDialog.Builder(viewHolder.itemView.context)
                builder.d(perk.subtitle.toString())
                builder.a(perk.description.toString())
                builder.c()

                AnalyticsTracker.trackPassGuaranteeViewed(mode)
            }
            viewHolder
        }

    }
}
