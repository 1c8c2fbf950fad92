/*
 * Mutable colour ints parsed from hex strings; the eight-digit ones carry an alpha byte before
 * RGB.
 */
package com.belsaro.helpers

import android.graphics.Color

class ColorThemes {
    var blackColor = Color.parseColor("#000000")

    var whiteColor = Color.parseColor("#ffffff")

    var shadowGrayColor = Color.parseColor("#80CECECE")

    var darkTextColor = Color.parseColor("#000000")

    var rippleColor = Color.parseColor("#25e72842")

    var accentColor = Color.parseColor("#E72842")
}
