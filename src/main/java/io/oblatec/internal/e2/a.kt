/*
 * Logs warnings to Android's log under the tag Oblatec.
 */
package io.oblatec.internal.e2

import android.util.Log

object a {
    fun w(message: String) {
        Log.w("Oblatec", message)
    }
}
