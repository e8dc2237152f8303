/*
 * Empty event class; it holds no data and defines no methods.
 */
package com.cyriro.event

class PlanChangedEvent
