/*
 * Immutable record pairing an id and assisted flag with time and due values.
 */
package com.dorrefen.ajedrez

data class Attempt(
    val id: String,
    val assisted: Boolean,
    val time: Long,
    val due: Long
)
