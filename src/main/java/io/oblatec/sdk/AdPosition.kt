/*
 * Maps banner and icon screen placements to Gravity flags, which ad units put into FrameLayout
 * layout params.
 */
package io.oblatec.sdk

import android.view.Gravity.*

object AdPosition {
    enum class BannerPosition(val gravity: Int) { Top(TOP), Bottom(BOTTOM) }

    enum class IconPosition(val gravity: Int) {
        TopLeft(TOP or LEFT),
        TopRight(TOP or RIGHT),
        CenterLeft(CENTER_VERTICAL or LEFT),
        CenterRight(CENTER_VERTICAL or RIGHT),
        BottomLeft(BOTTOM or LEFT),
        BottomRight(BOTTOM or RIGHT),
    }
}
