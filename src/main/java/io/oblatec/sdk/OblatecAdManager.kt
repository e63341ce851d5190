/*
 * Keeps one AdUnit per placement ID in a shared map and is the public entry point for every ad
 * operation on a placement. The create methods all go through placeAdUnit, which decides whether
 * to keep, replace or add a unit. Most other methods look the unit up, return early after a
 * Timber.w call when it is missing, and otherwise forward to the unit. A create call must
 * therefore come first for a placement, or the later calls do nothing. Only destroyAdUnit works
 * asynchronously, running on a coroutine in the object's own scope.
 */
package io.oblatec.sdk

import android.app.Activity
import io.oblatec.internal.e2.a as Timber
import io.oblatec.sdk.AdPosition.BannerPosition
import io.oblatec.sdk.AdPosition.IconPosition
import io.oblatec.sdk.AdUnit.ActionButtonPosition
import io.oblatec.sdk.AdUnit.PopUpType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OblatecAdManager {
    /**
     * Maps a placement ID to its AdUnit; a placement holds at most one unit, and a new entry for
     * the same ID overwrites the old one.
     */
    internal val adUnits = mutableMapOf<String, AdUnit>()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later destroyAdUnit
     * calls can still start.
     */
    private val scope: CoroutineScope = CoroutineScope(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob())

    // Keeps an existing unit bound to the same activity, otherwise replaces it with a new one
    internal fun placeAdUnit(
            activity: Activity?,
            adListener: AdListener?,
            adType: AdUnit.PlacementType,
            placementID: String
    ) {
        val currentUnit = adUnits[placementID]
        if (currentUnit != null) {
            // Uses equals on the stored activity, so with a null activity the unit is kept only if
            // its activityRef also yields null.
            if (currentUnit.activityRef.get() == activity) {
                return
            } else {
                // The old unit is released before its entry is dropped, so nothing in the map
                // points to a released unit.
                currentUnit.release()
                adUnits.remove(placementID)
            }
        }
        adUnits[placementID] = AdUnit(activity, adType, adListener, placementID)
    }

    /**
     * Each of the four create methods differs only in the PlacementType it passes to placeAdUnit.
     */
    fun createAudioBannerAd(activity: Activity, adListener: AdListener?, placementID: String) {
        placeAdUnit(
                activity,
                adListener,
                AdUnit.PlacementType.AudioBannerAd,
                placementID,
        )
    }

    fun createAudioIconAd(activity: Activity, adListener: AdListener?, placementID: String) {
        placeAdUnit(
                activity,
                adListener,
                AdUnit.PlacementType.AudioIconAd,
                placementID,
        )
    }

    fun createRewardedAudioBannerAd(
            activity: Activity,
            adListener: AdListener?,
            placementID: String
    ) {
        placeAdUnit(
                activity,
                adListener,
                AdUnit.PlacementType.RewardedAudioBannerAd,
                placementID,
        )
    }

    fun createRewardedAudioIconAd(
            activity: Activity,
            adListener: AdListener?,
            placementID: String
    ) {
        placeAdUnit(
                activity,
                adListener,
                AdUnit.PlacementType.RewardedAudioIconAd,
                placementID,
        )
    }

    fun destroyAdUnit(placementID: String) {
        // The lookup happens inside the coroutine, so it sees the map as it is when the coroutine
        // runs, not when destroyAdUnit is called.
        scope.launch {
            val adUnit = adUnits[placementID]
            if (adUnit == null) {
                Timber.w("ReleaseAd failed, placement doesn't exist")
                return@launch
            }
            // The unit is flagged before any removal starts, which happens before the join below
            // can suspend.
            adUnit.flagForDestruction()

            if (adUnit.isPlaying()) {
                // A playing ad is removed first, and joining removeAdJob makes release wait until
                // that removal has finished.
                adUnit.removeAd()
                adUnit.removeAdJob?.join()
            }
            // The two-argument remove succeeds only if the map still holds this exact unit. For
            // example, if placeAdUnit replaced it while join was suspended, it has already
            // released the old unit, and this call returns false, so the old unit is not released
            // twice and the new one is left in the map.
            if (adUnits.remove(placementID, adUnit)) adUnit.release()
        }
    }

    fun isAdAvailable(placementID: String): Boolean {
        // The containsKey check and the lookup below are two separate reads of the map, so the
        // elvis false also covers an entry that is gone by the second read.
        if (!isPlacementExist(placementID)) {
            Timber.w("IsAdAvailable failed, placement doesn't exist")
            return false
        }
        return adUnits[placementID]?.isAdAvailable() ?: false
    }

    fun isAdCached(placementID: String): Boolean {
        if (!isPlacementExist(placementID)) {
            Timber.w("IsAdCached failed, placement doesn't exist")
            return false
        }
        return adUnits[placementID]?.isAdCached() ?: false
    }

    fun isAdPlaying(placementID: String): Boolean {
        if (!isPlacementExist(placementID)) {
            Timber.w("IsAdPlaying failed, placement doesn't exist")
            return false
        }
        return adUnits[placementID]?.isPlaying() ?: false
    }

    /**
     * Checks isStartedPlaying rather than isPlaying, so its answer can differ from calling
     * isAdPlaying on every placement; it returns true at the first match.
     */
    fun isAnyAdPlaying(): Boolean {
        adUnits.forEach {
            if (it.value.isStartedPlaying()) return true
        }
        return false
    }

    internal fun isPlacementExist(placementID: String): Boolean = adUnits.containsKey(placementID)

    fun removeAd(placementID: String) {
        // Unlike the other forwarding methods, a missing placement is skipped without a Timber.w
        // call.
        adUnits[placementID]?.removeAd()
    }

    fun resumeAd(placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("ResumeAd failed, placement doesn't exist")
            return
        }
        adUnit.resumeAd()
    }

    fun setAudioOnlyAnimationColor(placementID: String, hexColor: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetAudioOnlyAnimation failed, placement doesn't exist")
            return
        }
        adUnit.setAudioOnlyAnimationColor(hexColor)
    }

    fun setAudioOnlyBackgroundColor(placementID: String, hexColor: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetAudioOnlyBackground failed, placement doesn't exist")
            return
        }
        adUnit.setAudioOnlyBackgroundColor(hexColor)
    }

    fun setBannerPosition(placementID: String, position: BannerPosition) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetBannerPosition failed, placement doesn't exist")
            return
        }
        adUnit.setBannerPosition(position)
    }

    fun setCustomTag(placementID: String, tag: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetCustomTag failed, placement doesn't exist")
            return
        }
        adUnit.setCustomTag(tag)
    }

    fun setIconActionButtonPosition(placementID: String, position: ActionButtonPosition) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetIconActionButtonPosition failed, placement doesn't exist")
            return
        }
        adUnit.setIconActionButtonPosition(position)
    }

    /**
     * The offsets are passed to the unit unchanged, with no range check here.
     */
    fun setIconPosition(placementID: String, iconPosition: IconPosition, xOffset: Int, yOffset: Int) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetIconPosition failed, placement doesn't exist")
            return
        }
        adUnit.setIconPosition(iconPosition, xOffset, yOffset)
    }

    fun setIconSize(placementID: String, size: Int) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetIconSize failed, placement doesn't exist")
            return
        }
        adUnit.setIconSize(size)
    }

    fun setProgressBarColor(placementID: String, hexColor: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetProgressBar failed, placement doesn't exist")
            return
        }
        adUnit.setProgressBarColor(hexColor)
    }

    fun setRewardedPopupBannerPosition(placementID: String, bannerPosition: BannerPosition) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetRewardedPopupBannerPosition failed, placement doesn't exist")
            return
        }
        adUnit.setRewardedPopupBannerPosition(bannerPosition)
    }

    fun setRewardedPopupIconPosition(
            placementID: String,
            iconPosition: IconPosition,
            xOffset: Int,
            yOffset: Int
    ) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetRewardedPopupIconPosition failed, placement doesn't exist")
            return
        }
        adUnit.setRewardedPopupIconPosition(iconPosition, xOffset, yOffset)
    }

    fun setRewardedPopupType(placementID: String, type: PopUpType) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SetRewardedPopupType failed, placement doesn't exist")
            return
        }
        adUnit.setRewardedPopUpType(type)
    }

    /**
     * Forwards to the unit as it is; no check on whether an ad is available or cached is done at
     * this level.
     */
    fun showAd(placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("ShowAd failed, placement doesn't exist")
            return
        }
        adUnit.showAd()
    }

    fun suspendAd(placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("SuspendAd failed, placement doesn't exist")
            return
        }
        adUnit.suspendAd()
    }

    fun trackAdShowBlocked(placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("TrackAdShowBlocked failed, placement doesn't exist")
            return
        }
        adUnit.trackAdShowBlocked()
    }

    /**
     * Like the other forwarding methods, a call for a placement that has not been created only
     * reaches Timber.w.
     */
    fun trackRewardedOffer(placementID: String) {
        val adUnit = adUnits[placementID]
        if (adUnit == null) {
            Timber.w("TrackRewardedOffer failed, placement doesn't exist")
            return
        }
        adUnit.trackRewardedOffer()
    }
}
