/*
 * Holds the preference key string that PlayerChooseDelegate also uses as a literal.
 */
package com.lornenex.app.sdk.control.impl

object PlayerPrefKeys {
    const val PLAYER_PREF_KEY = "pref.player"
}
