/*
 * Reads a Bundle's exam metadata list and checks whether it contains a given exam type by
 * comparing examGuid.
 */
package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("Bundle")
class Bundle : ParseObject() {

    val exams:List<ExamMetadata>
        get(){
            return getListOrEmpty("exams")
        }

    /**
     * A null examType or an empty list returns false; the loop stops at the first match.
     */
    fun hasExamType(examType: String?): Boolean {
        var hasExam = false
        if (examType != null) {
            val examList = exams
            if (examList.isNotEmpty()) {
                for (examMetadata in examList) {
                    if (examMetadata.examGuid == examType) {
                        hasExam = true
                        break
                    }
                }
            }
        }
        return hasExam
    }

    companion object
}
