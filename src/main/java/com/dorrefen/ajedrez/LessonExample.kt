package com.dorrefen.ajedrez

/** A module example: a position id plus its observation and question text. */
data class LessonExample(
    val positionId: String,
    val observation: String,
    val question: String,
)
