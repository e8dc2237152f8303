/*
 * Holds one perk row's text, optional disclaimer text, and whether the tier includes it.
 */
package com.cyriro.feature.upgrade

class Perk(
        val message: String,
        val subtitle: String? = null,
        val description: String? = null,
        val included: Boolean = true
)
