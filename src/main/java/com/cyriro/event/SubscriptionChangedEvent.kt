/*
 * Empty event type with no fields; its class is all it carries.
 */
package com.cyriro.event

class SubscriptionChangedEvent
