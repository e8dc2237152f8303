package com.cyriro.exceptions

/**
 * Thrown when a job needs a signed-in user and there is none.
 */
class NoUserException : Exception()
