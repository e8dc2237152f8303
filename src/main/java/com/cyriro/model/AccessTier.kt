/*
 * Lists the access levels a question can belong to, from free upward.
 */
package com.cyriro.model

enum class AccessTier {
    FREE, CLASSIC, ULTIMATE
}
