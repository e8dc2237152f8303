/*
 * Carries a string-to-string price map and nothing else.
 */
package com.cyriro.event

class PaymentInfoEvent(val prices: Map<String, String>)
