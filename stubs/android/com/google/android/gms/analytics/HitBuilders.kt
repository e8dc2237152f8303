// Stand-in for Google Analytics v4 (not served): builds an event hit as its parameter map.
package com.google.android.gms.analytics

class HitBuilders {

    class EventBuilder {
        private val params = LinkedHashMap<String, String>()

        fun setCategory(category: String) = apply { params["ec"] = category }

        fun setAction(action: String) = apply { params["ea"] = action }

        fun setLabel(label: String) = apply { params["el"] = label }

        fun setCustomDimension(index: Int, dimension: String) = apply { params["cd$index"] = dimension }

        fun build(): Map<String, String> = HashMap(params)
    }
}
