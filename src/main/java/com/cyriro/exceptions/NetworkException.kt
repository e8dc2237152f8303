package com.cyriro.exceptions

/**
 * Thrown when a job needs the network and the device is offline.
 */
class NetworkException : Exception()
