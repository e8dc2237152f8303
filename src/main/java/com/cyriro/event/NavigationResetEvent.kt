/*
 * Marker class with no members; only its type carries any meaning.
 */
package com.cyriro.event

class NavigationResetEvent
