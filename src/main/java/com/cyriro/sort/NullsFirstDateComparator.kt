/*
 * Sorts metrics by lastSeen, oldest first. Entries never seen, whose lastSeen is null, come before
 * all others and compare equal to each other.
 */
package com.cyriro.sort

import com.cyriro.cache.QuestionMetrics

class NullsFirstDateComparator: Comparator<QuestionMetrics> {
    override fun compare(o1: QuestionMetrics, o2: QuestionMetrics): Int {
        if (o1.lastSeen == null && o2.lastSeen == null) return 0
        else if (o1.lastSeen == null && o2.lastSeen != null) return -1
        else if (o2.lastSeen == null && o1.lastSeen != null) return 1
        else return o1.lastSeen!!.compareTo(o2.lastSeen)
    }
}
