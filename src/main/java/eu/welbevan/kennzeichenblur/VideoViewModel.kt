package eu.welbevan.kennzeichenblur

/**
 * Log tag for output from this file.
 */
private const val TAG = "KennzeichenBlur"
