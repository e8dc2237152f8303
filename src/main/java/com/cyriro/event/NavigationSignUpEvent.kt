/*
 * Field-less marker type with no behavior; its class is the message.
 */
package com.cyriro.event

class NavigationSignUpEvent
