/*
 * Turns the "result" array of a JSON object into a list of QotdQuestion values. Each element is
 * turned back into a string and decoded with the Moshi adapter that MoshiProvider supplies.
 */
package com.cyriro.api.parse

import com.cyriro.shared.MoshiProvider
import org.json.JSONObject

data class FetchQotdResponse (val result: List<QotdQuestion>) {
    companion object {
        fun parse(jsonObject: JSONObject): FetchQotdResponse {
            val moshi = MoshiProvider.get()
            val adapter = moshi.adapter(QotdQuestion::class.java)
            // getJSONArray throws a JSONException if "result" is absent or is not an array; an
            // empty array gives an empty list.
            val jsonArray = jsonObject.getJSONArray("result")
            val list = mutableListOf<QotdQuestion>()

            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                list.add(adapter.fromJson(json.toString())!!)
            }

            return FetchQotdResponse(list)
        }
    }
}
