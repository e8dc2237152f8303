/*
 * Models a knowledge area with mutable counts of correct and incorrect answers.
 */
package com.cyriro.model

class KnowledgeArea(val name: String) : Comparable<KnowledgeArea> {

    var correct: Int = 0
    var incorrect: Int = 0

    /**
     * Equality, hashing and ordering use only the name, so a set keeps one area per name.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as KnowledgeArea
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun compareTo(knowledgeArea: KnowledgeArea): Int {
        return name.compareTo(knowledgeArea.name)
    }
}
