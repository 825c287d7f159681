package eu.welbevan.kennzeichenblur

/**
 * File-private, so only declarations in this file can use it.
 */
private const val TAG = "KennzeichenBlur"
