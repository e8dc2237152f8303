/*
 * Wraps one QuestionCounts value and adds no behavior of its own.
 */
package com.cyriro.event

import com.cyriro.model.QuestionCounts

class QuestionCountEvent(val counts: QuestionCounts)
