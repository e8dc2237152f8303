/*
 * Registers the Parse class "Receipt" as a typed subclass with no fields of its own.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Receipt")
class Receipt : ParseObject()
