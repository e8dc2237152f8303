package com.cyriro.cache

import com.parse.ParseClassName
import com.parse.ParseObject
import com.lanvivex.synthesize.getListValue

@ParseClassName("Bundle")
class Bundle2 : ParseObject() {

    val exams:List<ExamMetadata>
        get(){
            return getListValue("exams")
        }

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
