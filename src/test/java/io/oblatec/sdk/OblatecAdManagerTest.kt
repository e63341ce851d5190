/*
 * Robolectric tests drive ad units through OblatecAdManager against the loopback AdServer, record
 * each listener callback as a string in events and assert their order. Each instance points
 * serverUrl at the server's port and clears the manager's units, so tests share nothing but the
 * server. Fetches run on IO threads while callbacks land on the paused main looper, so idleUntil
 * alternates draining the looper with short sleeps.
 */
package io.oblatec.sdk

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.widget.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class OblatecAdManagerTest {
    // Port 0 lets the system pick a free port, and one server serves every test.
    companion object { val server = AdServer.start(0) }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    private val events = mutableListOf<String>()
    // One ad's callbacks from load to show: available, unavailable at showAd, then onShow.
    private val shown = listOf("true", "false", "show")
    private val listener = object : AdListener {
        override fun onAvailabilityChanged(isAvailable: Boolean) { events += "$isAvailable" }
        override fun onShow() { events += "show" }
        override fun onClick() { events += "click" }
        override fun onReward() { events += "reward" }
        override fun onClose() { events += "close" }
    }

    init {
        OblatecSDK.serverUrl = "http://localhost:${server.address.port}"
        OblatecAdManager.adUnits.clear()
        // Every clip reports a 1000 ms duration and no preparation delay, so an ad ends after 1000
        // ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Runs up to 300 rounds with a 10 ms sleep each, about three seconds, before failing.
    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out")
    }

    private fun warned(text: String) = ShadowLog.getLogsForTag("Oblatec").any { text in it.msg }

    private fun show(id: String) {
        idleUntil { OblatecAdManager.isAdAvailable(id) }
        OblatecAdManager.showAd(id)
    }

    private fun View.child(index: Int) = (this as ViewGroup).getChildAt(index)

    // Returns gravity, width, left margin and top margin; a MATCH_PARENT width reads as -1.
    private fun View.place() = (layoutParams as FrameLayout.LayoutParams).run { listOf(gravity, width, leftMargin, topMargin) }

    // Alpha is masked off, so colors compare as 0xRRGGBB.
    private fun View.color() = (background as ColorDrawable).color and 0xFFFFFF

    @Test
    fun eachPlacementTypeLoadsAndAUnitStaysWithItsActivity() = with(OblatecAdManager) {
        createAudioBannerAd(activity, listener, "a")
        createAudioIconAd(activity, listener, "b")
        createRewardedAudioBannerAd(activity, listener, "c")
        createRewardedAudioIconAd(activity, listener, "d")
        idleUntil { events == List(4) { "true" } }
        val unit = adUnits["d"]!!
        // The same activity keeps the existing unit; a different activity replaces it and leaves
        // the old unit uncached.
        createAudioBannerAd(activity, null, "d")
        assertTrue(unit === adUnits["d"] && adUnits.keys.all(::isAdAvailable))
        createAudioBannerAd(Activity(), null, "d")
        assertTrue(unit !== adUnits["d"] && !unit.isAdCached() && !isAdAvailable("x"))
        // Nothing listens on port 1, so the load fails and the scope handler logs "Ad of e".
        OblatecSDK.serverUrl = "http://localhost:1"
        createAudioBannerAd(activity, listener, "e")
        idleUntil { warned("Ad of e") }
        showAd("e")
        assertTrue(warned("ShowAd") && warned("IsAdAvailable") && content.childCount == 0)
    }

    @Test
    fun anAdPlaysToItsEndThenTheNextLoadsUntilDestroyed() = with(OblatecAdManager) {
        createAudioBannerAd(activity, listener, "p")
        setBannerPosition("p", AdPosition.BannerPosition.Top)
        show("p")
        assertEquals(listOf(Gravity.TOP, -1, 0, 0), content.child(0).place())
        suspendAd("p")
        assertTrue(!isAdPlaying("p") && isAnyAdPlaying())
        resumeAd("p")
        // Halfway through the 1000 ms clip, the bar has advanced.
        idle(500)
        assertTrue(isAdPlaying("p") && (content.child(0).child(1) as ProgressBar).progress > 0)
        // 1100 ms in total passes the end of the clip, so completion removes the ad.
        idle(600)
        assertEquals(0, content.childCount)
        show("p")
        destroyAdUnit("p")
        // Steps the main looper one task at a time, at most nine tasks, until the view is gone.
        repeat(9) { if (content.childCount > 0) ShadowLooper.runMainLooperOneTask() }
        createAudioBannerAd(Activity(), null, "p")
        destroyAdUnit("p")
        idleUntil { !isPlacementExist("p") && content.childCount == 0 }
        assertFalse(warned("ReleaseAd"))
        assertEquals(shown + "close" + shown + "close", events)
    }

    @Test
    fun settersShapeTheIconAndTagItsRequestsAndItsButtonOpensTheClickUrl() = with(OblatecAdManager) {
        createAudioIconAd(activity, listener, "i")
        setCustomTag("i", "t")
        setIconPosition("i", AdPosition.IconPosition.CenterLeft, 10, 20)
        setIconSize("i", 100)
        setIconActionButtonPosition("i", AdUnit.ActionButtonPosition.BottomLeft)
        setAudioOnlyBackgroundColor("i", "#112233")
        // This color is rejected, so #112233 stays.
        setAudioOnlyBackgroundColor("i", "nope")
        setAudioOnlyAnimationColor("i", "#445566")
        setProgressBarColor("i", "#778899")
        show("i")
        val icon = content.child(0)
        val tint = (icon.child(1) as ProgressBar).progressTintList!!.defaultColor and 0xFFFFFF
        assertEquals(listOf(0x112233, 0x445566, 0x778899), listOf(icon.color(), icon.child(0).color(), tint))
        // Robolectric's default density is 1, so dp equal pixels: size 100 and offsets 10 and 20.
        assertEquals(listOf(Gravity.CENTER_VERTICAL or Gravity.LEFT, 100, 10, 20), icon.place())
        assertEquals(Gravity.BOTTOM or Gravity.LEFT, icon.child(2).place()[0])
        icon.child(2).performClick()
        // The server builds clickUrl from the ad request's raw query, so the opened URL carries
        // placement, type and tag.
        assertEquals("android.intent.action.VIEW ${OblatecSDK.serverUrl}/click?placement=i&type=AudioIconAd&tag=t",
                shadowOf(activity).nextStartedActivity.run { "$action $dataString" })
        assertTrue(warned("nope") && events == shown + "click")
        trackAdShowBlocked("i")
        trackRewardedOffer("i")
        idleUntil { AdServer.tracks.size == 2 }
        // Compared as a set because the two track requests run concurrently.
        assertEquals(setOf(listOf("i", "showBlocked", "t"), listOf("i", "rewardedOffer", "t")), AdServer.tracks.toSet())
    }

    @Test
    fun aRewardedAdShowsThePopupThenPlaysThenRewardsButNotWhenRemoved() = with(OblatecAdManager) {
        createRewardedAudioBannerAd(activity, listener, "r")
        setRewardedPopupType("r", AdUnit.PopUpType.Icon)
        setRewardedPopupIconPosition("r", AdPosition.IconPosition.TopLeft, 5, 6)
        show("r")
        // The popup uses the default icon size of 96 with its own offsets of 5 and 6.
        assertEquals(listOf(Gravity.TOP or Gravity.LEFT, 96, 5, 6), content.child(0).place())
        assertFalse(isAdPlaying("r"))
        // Tapping the popup removes it and starts playback.
        content.child(0).performClick()
        assertTrue(isAdPlaying("r"))
        idle(1100)
        show("r")
        content.child(0).performClick()
        // Removed during play: onClose fires without onReward.
        removeAd("r")
        idle(1100)
        assertEquals(shown + "reward" + "close" + shown + "close", events)
        assertEquals(0, content.childCount)
    }
}
