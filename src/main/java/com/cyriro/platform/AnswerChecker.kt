/*
 * Answers questions about a Question's content: whether an answer string is correct, how its
 * choices are ordered, and whether it has a passage or an explanation to show.
 */
package com.cyriro.platform

import com.cyriro.data.Question
import java.util.Random

object AnswerChecker {

    fun isCorrect(question: Question, answer: String) = question.answers.contains(answer)

    /**
     * The correct answers and the distractors in an order fixed by [random].
     */
    fun shuffledAnswers(question: Question, random: Random): List<String> {
        // A Random built from the same seed gives the same order, so a saved seed restores the
        // order that was shown.
        return (question.answers + question.distractors).shuffled(random)
    }

    fun hasPassage(question: Question) = !question.passage.isNullOrBlank()

    fun hasDetails(question: Question) = hasPassage(question) || question.passageImage != null

    fun hasExplanationText(question: Question) = !question.explanation.isNullOrBlank()

    fun hasExplanation(question: Question) = hasExplanationText(question) || question.explanationImage != null

    fun explanationText(question: Question) = question.explanation
}
