/*
 * Empty class with no fields or methods; its type is all it carries.
 */
package com.cyriro.event

class AccountChangedEvent
