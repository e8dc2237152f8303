/*
 * Empty class; an instance carries nothing but its own type.
 */
package com.cyriro.event

class NavigationSignInEvent
