/*
 * Field-less class; an instance signals by its type alone.
 */
package com.cyriro.event

class SessionChangedEvent
