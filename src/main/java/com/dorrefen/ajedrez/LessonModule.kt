/*
 * Immutable lesson record with text sections, its examples and a flag for pending human review;
 * equality compares every field.
 */
package com.dorrefen.ajedrez

data class LessonModule(
    val id: String,
    val title: String,
    val idea: String,
    val whatToObserve: String,
    val reflection: String,
    val examples: List<LessonExample>,
    val humanReviewPending: Boolean
)
