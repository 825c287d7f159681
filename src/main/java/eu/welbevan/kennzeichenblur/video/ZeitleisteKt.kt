package eu.welbevan.kennzeichenblur.video

/**
 * toInt() keeps the bits, so this value becomes a negative Int.
 */
const val STANDARD_WEISS: Int = 0xFFE4E4E4.toInt()
