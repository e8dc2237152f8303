/*
 * Marker class with no state; only its type is meaningful.
 */
package com.cyriro.event

class QuestionOfTheDaySavedEvent
