/*
 * Ad event callbacks; empty defaults let implementers override only some.
 */
package io.oblatec.sdk

interface AdListener {
    fun onAvailabilityChanged(isAvailable: Boolean) {}

    fun onShow() {}

    fun onClick() {}

    fun onReward() {}

    fun onClose() {}
}
