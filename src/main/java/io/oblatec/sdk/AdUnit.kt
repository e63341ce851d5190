/*
 * Fetches one ad description from the server as soon as the unit is built, prepares a MediaPlayer
 * on its audio URL and reports availability once preparation ends. showAd plays at once, or for
 * rewarded types first shows a tap-to-listen button. Playback overlays the activity's content
 * frame, and completion or removeAd takes the overlay down, fires onClose and loads the next ad
 * unless the unit is flagged. All coroutines share one main-thread scope, with HTTP moved to the
 * IO dispatcher, and setters only affect the next show.
 */
package io.oblatec.sdk

import android.animation.*
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.view.*
import android.widget.*
import android.widget.FrameLayout.LayoutParams
import io.oblatec.internal.e2.a as Timber
import io.oblatec.sdk.AdPosition.BannerPosition
import io.oblatec.sdk.AdPosition.IconPosition
import java.lang.ref.WeakReference
import java.net.*
import kotlinx.coroutines.*
import org.json.JSONObject

class AdUnit(
        activity: Activity?,
        private val adType: PlacementType,
        private var adListener: AdListener?,
        private val placementID: String,
) {
    enum class PlacementType { AudioBannerAd, AudioIconAd, RewardedAudioBannerAd, RewardedAudioIconAd }

    enum class ActionButtonPosition { TopLeft, TopRight, BottomLeft, BottomRight }

    enum class PopUpType { Banner, Icon }

    /**
     * Weak, so the unit never keeps a finished activity alive; once the activity is collected,
     * isAdAvailable turns false.
     */
    val activityRef = WeakReference(activity)
    var removeAdJob: Job? = null

    /**
     * SupervisorJob keeps one failed load or track from cancelling the rest, and the handler logs
     * any thrown error, such as a refused connection.
     */
    private val scope = CoroutineScope(
            OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER + SupervisorJob() +
                    CoroutineExceptionHandler { _, e -> Timber.w("Ad of $placementID failed: $e") },
    )
    /**
     * Read from the enum name: RewardedAudioBannerAd sets both flags, and AudioIconAd sets
     * neither.
     */
    private val isBanner = "Banner" in adType.name
    private val isRewarded = "Rewarded" in adType.name
    private var player: MediaPlayer? = null
    private var clickUrl = ""
    private var cached = false
    private var flagged = false
    private var startedPlaying = false
    private var shown: View? = null
    private var pulse: ValueAnimator? = null
    private var customTag = ""
    private var animationColor = Color.WHITE
    private var backgroundColor = Color.DKGRAY
    private var progressBarColor = Color.CYAN
    private var bannerPosition = BannerPosition.Bottom
    private var icon = Triple(IconPosition.BottomRight, 0, 0)
    private var iconSize = 96
    private var actionButtonPosition = ActionButtonPosition.TopRight
    private var popUpType = if (isBanner) PopUpType.Banner else PopUpType.Icon
    private var popupBannerPosition = BannerPosition.Bottom
    /**
     * Copies the default value once; setIconPosition replaces icon with a new Triple, so it never
     * moves the popup.
     */
    private var popupIcon = icon

    init {
        load()
    }

    fun isAdCached() = cached

    /**
     * A popup on screen also counts as shown, so a rewarded ad stays unavailable until it is
     * removed.
     */
    fun isAdAvailable() = cached && shown == null && !flagged && activityRef.get() != null

    fun isPlaying() = player?.isPlaying == true

    fun isStartedPlaying() = startedPlaying

    fun flagForDestruction() { flagged = true }

    fun setCustomTag(tag: String) { customTag = tag }

    fun setAudioOnlyAnimationColor(hexColor: String) { parseColor(hexColor)?.let { animationColor = it } }

    fun setAudioOnlyBackgroundColor(hexColor: String) { parseColor(hexColor)?.let { backgroundColor = it } }

    fun setProgressBarColor(hexColor: String) { parseColor(hexColor)?.let { progressBarColor = it } }

    fun setBannerPosition(position: BannerPosition) { bannerPosition = position }

    fun setIconPosition(position: IconPosition, xOffset: Int, yOffset: Int) { icon = Triple(position, xOffset, yOffset) }

    fun setIconSize(size: Int) { iconSize = size }

    fun setIconActionButtonPosition(position: ActionButtonPosition) { actionButtonPosition = position }

    fun setRewardedPopUpType(type: PopUpType) { popUpType = type }

    fun setRewardedPopupBannerPosition(position: BannerPosition) { popupBannerPosition = position }

    fun setRewardedPopupIconPosition(position: IconPosition, xOffset: Int, yOffset: Int) {
        popupIcon = Triple(position, xOffset, yOffset)
    }

    fun trackAdShowBlocked() = track("showBlocked")

    fun trackRewardedOffer() = track("rewardedOffer")

    fun showAd() {
        val activity = activityRef.get()
        if (activity == null || !isAdAvailable()) return Timber.w("ShowAd failed, no ad available")
        adListener?.onAvailabilityChanged(false)
        if (!isRewarded) return play(activity)
        val popup = Button(activity).apply {
            text = "Tap to listen for a reward"
            setOnClickListener {
                (it.parent as ViewGroup).removeView(it)
                play(activity)
            }
        }
        show(popup, popUpType == PopUpType.Banner, popupBannerPosition, popupIcon)
    }

    fun suspendAd() {
        if (startedPlaying) player?.pause()
    }

    fun resumeAd() {
        if (startedPlaying) player?.start()
    }

    fun removeAd() {
        removeAdJob = scope.launch {
            if (shown == null) return@launch
            takeDown()
            adListener?.onClose()
            if (!flagged) load()
        }
    }

    fun release() {
        // Cancelling first stops a pending load or removal from running after the views and player
        // are gone.
        scope.cancel()
        takeDown()
        adListener = null
    }

    private fun load() = scope.launch {
        // A non-200 status or JSON without clickUrl throws here into the scope's handler, which
        // leaves cached false.
        val ad = JSONObject(get("ad", "type=${adType.name}"))
        clickUrl = ad.getString("clickUrl")
        player = MediaPlayer().apply {
            setOnPreparedListener {
                cached = true
                adListener?.onAvailabilityChanged(true)
            }
            setOnErrorListener { _, what, _ ->
                Timber.w("Player error $what for $placementID")
                cached = false
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                true
            }
            setOnCompletionListener {
                // The reward comes before removeAd, so listeners see onReward and then onClose.
                if (isRewarded) adListener?.onReward()
                removeAd()
            }
            setDataSource(ad.getString("audioUrl"))
            prepareAsync()
        }
    }

    private fun track(event: String) = scope.launch { get("track", "event=$event") }

    private suspend fun get(path: String, query: String) = withContext(Dispatchers.IO) {
        // Only placement and tag are encoded. With placement "i", tag "t", path "ad" and query
        // "type=AudioIconAd", the URL is serverUrl/ad?placement=i&type=AudioIconAd&tag=t.
        val (placement, tag) = listOf(placementID, customTag).map { URLEncoder.encode(it, "UTF-8") }
        val url = "${OblatecSDK.serverUrl}/$path?placement=$placement&$query&tag=$tag"
        val connection = URL(url).openConnection() as HttpURLConnection
        // Reading responseCode sends the request; a refused connection or a non-200 status throws
        // here.
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
        connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun play(activity: Activity) {
        val player = player ?: return
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            progressTintList = ColorStateList.valueOf(progressBarColor)
            max = player.duration
        }
        val pulseView = View(activity).apply { setBackgroundColor(animationColor) }
        pulse = ObjectAnimator.ofFloat(pulseView, View.ALPHA, 1f, 0.2f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            // No timer drives the bar: each pulse frame copies the playback position in
            // milliseconds into it, so cancelling the pulse also stops progress.
            addUpdateListener { progressBar.progress = player.currentPosition }
            start()
        }
        val actionButton = Button(activity).apply {
            text = "Open"
            setOnClickListener {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
                adListener?.onClick()
            }
        }
        val adView = FrameLayout(activity).apply {
            setBackgroundColor(backgroundColor)
            // Child order is fixed: pulse square, then progress bar, then action button.
            addView(pulseView, LayoutParams(12.dp, 12.dp, Gravity.CENTER))
            addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            // Icons map ActionButtonPosition to the IconPosition of the same name, so BottomLeft
            // becomes BOTTOM or LEFT.
            val corner = if (isBanner) Gravity.END else IconPosition.valueOf(actionButtonPosition.name).gravity
            addView(actionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, corner))
        }
        show(adView, isBanner, bannerPosition, icon)
        player.start()
        // Set only after start, so suspendAd and resumeAd touch only a started player.
        startedPlaying = true
        adListener?.onShow()
    }

    private fun show(view: View, banner: Boolean, bannerAt: BannerPosition, iconAt: Triple<IconPosition, Int, Int>) {
        val (position, x, y) = iconAt
        // Banners span the width at 56 dp. Icons are iconSize dp squares whose offsets apply on
        // both sides, so offsets 5 and 6 give 5 dp left and right and 6 dp top and bottom.
        view.layoutParams = if (banner) LayoutParams(LayoutParams.MATCH_PARENT, 56.dp, bannerAt.gravity)
        else LayoutParams(iconSize.dp, iconSize.dp, position.gravity).apply { setMargins(x.dp, y.dp, x.dp, y.dp) }
        activityRef.get()?.findViewById<ViewGroup>(android.R.id.content)?.addView(view)
        shown = view
    }

    private fun takeDown() {
        // The pulse stops before the player is released, because its update listener reads the
        // player's position.
        pulse?.cancel()
        (shown?.parent as? ViewGroup)?.removeView(shown)
        shown = null
        startedPlaying = false
        player?.release()
        player = null
        cached = false
    }

    /**
     * Uses the system density and truncates, so at density 2.0, 56.dp is 112 pixels.
     */
    private val Int.dp get() = (this * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * A rejected string gives null after a warning, so the setter keeps the previous color.
     */
    private fun parseColor(hexColor: String) = runCatching { Color.parseColor(hexColor) }
            .onFailure { Timber.w("Color $hexColor refused") }
            .getOrNull()
}
