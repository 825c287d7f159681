package eu.welbevan.kennzeichenblur

import android.content.Context

/**
 * App-Einstellungen in den SharedPreferences.
 */
class Einstellungen(context: Context) {

    /**
     * The application context means no Activity is held by this object.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

    /** true = Aufnahme-Standort im Foto behalten. Standard: false. */
    var standortBehalten: Boolean
        get() = prefs.getBoolean(STANDORT, false)
        set(wert) = prefs.edit().putBoolean(STANDORT, wert).apply()

    private companion object {
        // Renaming this key loses every value already stored.
        const val STANDORT = "standort_behalten"
    }
}
