/*
 * Shared SDK settings: the coroutine dispatcher for the main thread and a mutable server base URL,
 * defaulting to localhost port 8080.
 */
package io.oblatec.sdk

import kotlinx.coroutines.Dispatchers

object OblatecSDK {
    val OBLATEC_MAIN_THREAD_DISPATCHER = Dispatchers.Main
    var serverUrl = "http://localhost:8080"
}
