/*
 * Pairs the motion-detected flag with the 0–100 score for one analyzed frame.
 */
package com.torverel.app

data class MotionResult(val detected: Boolean, val score: Int)
