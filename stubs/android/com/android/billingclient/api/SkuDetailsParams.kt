// Stand-in for Google Play Billing 1.x (not served): which products a price query asks for.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skus: List<String>, val skuType: String?) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = apply { skuType = type }

        fun build() = SkuDetailsParams(skus, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
