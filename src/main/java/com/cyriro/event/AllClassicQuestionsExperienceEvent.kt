/*
 * Field-less event class; an instance holds no data beyond its type.
 */
package com.cyriro.event

class AllClassicQuestionsExperienceEvent
