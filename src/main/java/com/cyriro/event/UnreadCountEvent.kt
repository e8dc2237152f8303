/*
 * Carries one integer count and no other state.
 */
package com.cyriro.event

class UnreadCountEvent(val count: Int)
