package lib.common.util

/**
 * A value that may be absent, for the Rx sources that cannot emit null.
 */
class Optional<T>(private val value: T?) {

    constructor() : this(null)

    /**
     * False both for the no-argument constructor and for a null passed in.
     */
    val hasValue: Boolean
        get() = value != null

    fun get(): T? = value
}
