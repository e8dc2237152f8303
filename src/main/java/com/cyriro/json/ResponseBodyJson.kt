package com.cyriro.json

import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Reads the whole body as a JSON object and closes it.
 */
fun ResponseBody.toJson(): JSONObject = JSONObject(string())
