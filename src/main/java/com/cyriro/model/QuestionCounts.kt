/*
 * Holds question counts per tier; questionCount sums all three on each read.
 */
package com.cyriro.model

class QuestionCounts(val free: Int, val classic: Int, val ultimate: Int) {
    val questionCount get() = free + classic + ultimate
}
