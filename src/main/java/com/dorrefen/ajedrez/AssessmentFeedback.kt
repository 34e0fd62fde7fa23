/*
 * Holds feedback of one kind, with an explanation and optional move.
 */
package com.dorrefen.ajedrez

data class AssessmentFeedback(val kind: String, val moveUci: String?, val explanation: String)
