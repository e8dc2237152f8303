/*
 * Plain value holder for an exam's correct, attempted and total counts and its average.
 */
package com.cyriro.data

data class ExamStats(val correct: Int, val attempted: Int, val total: Int, val examAverage: Int)
