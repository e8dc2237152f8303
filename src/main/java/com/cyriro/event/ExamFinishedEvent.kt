/*
 * Empty event type with no state or behavior of its own.
 */
package com.cyriro.event

class ExamFinishedEvent
