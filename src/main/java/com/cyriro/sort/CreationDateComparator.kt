/*
 * Sorts exams by examDate, newest first, and puts exams with no date ahead of dated ones. A null
 * exam on either side compares as equal.
 */
package com.cyriro.sort

import com.cyriro.cache.Exam

class CreationDateComparator : Comparator<Exam> {
    override fun compare(exam1: Exam?, exam2: Exam?): Int {
        if (exam1 != null && exam2 != null) {
            if (exam1.examDate == null) return if (exam2.examDate == null) 0 else -1
            else if (exam2.examDate == null) return 1
            // The operands are swapped to sort in descending order, so a later date sorts before
            // an earlier one.
            return exam2.examDate!!.compareTo(exam1.examDate)
        }
        return 0
    }
}
