/*
 * Provides extension helpers for views, colors, strings and timestamps. setProfile first shows a
 * placeholder, then loads a remote profile image with Universal Image Loader and falls back to the
 * placeholder when no bitmap arrives. roundInnerImage and corner rewrap the ImageView's current
 * bitmap, so a BitmapDrawable must already be set. The rtc helpers on Double treat the receiver as
 * seconds since the epoch.
 */
package pelnenix.cpr_training_self.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.support.v4.app.Fragment
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

import pelnenix.cpr_training_self.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

fun ImageView.setProfile(id: String?, refresh : Boolean, toCircle: Boolean) {
    // Restores the placeholder icon on a grey circle. It runs before every load and again whenever
    // a load is cancelled, fails or completes without a bitmap.
    val reset : (ImageView) -> Unit = {
        it.scaleType = ImageView.ScaleType.CENTER_INSIDE
        it.setImageDrawable(it.resources.getDrawable(R.mipmap.userprof))
        it.toCircle(Color.parseColor("#9A9A9A"))
    }
    reset(this)

    id?.let { it ->
        scaleType = ImageView.ScaleType.CENTER_CROP
        // A transparent background removes the grey circle that reset drew, so the photo shows on
        // its own.
        setBackgroundColor(Color.parseColor("#00000000"))
        // Dashes are removed from the id to form the file name, so "a-b-c" requests "abc.jpg".
        val url = "https://cdn.example/profiles/${it.replace("-", "")}.jpg"
        // With refresh set, the options leave out cacheInMemory, so the bitmap is not served from
        // or kept in the memory cache.
        ImageLoader.getInstance().displayImage(url, this,
            if (!refresh) DisplayImageOptions.Builder().cacheInMemory(true).build()
            else DisplayImageOptions.Builder().build(),
            object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                if (loadedImage != null) {
                    setImageBitmap(loadedImage)
                    // Rounding must come after setImageBitmap, because roundInnerImage casts the
                    // current drawable to BitmapDrawable.
                    if (toCircle) roundInnerImage()
                } else {
                    reset(this@setProfile)
                }
            }
            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                reset(this@setProfile)
            }
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                reset(this@setProfile)
            }
            override fun onLoadingStarted(imageUri: String?, view: View?) {

            }
        })
    }
}

fun ImageView.roundInnerImage() {
    val res = resources
    // This throws ClassCastException if the drawable is not a BitmapDrawable, for example after an
    // earlier roundInnerImage or corner has already replaced it.
    val bitmap =(drawable as BitmapDrawable).bitmap
    val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(res, bitmap)
    circularBitmapDrawable.isCircular = true
    setImageDrawable(circularBitmapDrawable)
}

fun ImageView.corner(radius: Float) {
    val res = resources
    val bitmap =(drawable as BitmapDrawable).bitmap
    val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(res, bitmap)
    circularBitmapDrawable.setCornerRadius(radius)
    setImageDrawable(circularBitmapDrawable)
}

fun View.toCircle() {
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.OVAL
    background = shape
}

fun ImageView.imageColorTo(context: Context, colorInt: Int) {
    setColorFilter(context.resources.getColor(colorInt), android.graphics.PorterDuff.Mode.SRC_ATOP);
}
/**
 * Returns the H component from colorToHSV, which is a degree value from 0 to 360.
 */
inline fun Int.hue() : Float {
    val hsv = FloatArray(3)
    Color.colorToHSV(this, hsv)
    return hsv.first()
}
/**
 * Each character is parsed as a single digit, so "305" gives [3, 0, 5]. Any non-digit character
 * throws NumberFormatException.
 */
inline fun String.toInts() : IntArray {
    val outcoms = mutableListOf<Int>()
    forEach { ch -> outcoms.add(Integer.parseInt("$ch"))}
    return outcoms.toIntArray()
}
/**
 * The receiver is epoch seconds. More than a day left gives days, e.g. 129600 seconds left gives
 * "1.5 days left"; up to a day it gives h:mm:ss, e.g. 3661 seconds left gives "01:01:01".
 */
inline fun Double.rtcRemains(context: Context) : String {
    // The remaining time in seconds. It is negative once the receiver lies in the past.
    val remain = this - (System.currentTimeMillis() / 1000).toDouble()
    return if (remain > 86400.0) {
        val type = context.getString(R.string.days_left)
        val remainDay = (remain / 24) / 3600
        "$remainDay $type"
    } else {
        val hour = (remain / 3600).toInt()
        val min = ((remain % 3600) / 60).toInt()
        val seconds = (remain % 60).toInt()
        // When less than an hour remains, the hour field is dropped, so 125 seconds gives "02:05".
        if (hour != 0) {
            val a = String.format("%02d", hour)
            val b = String.format("%02d", min)
            val c = String.format("%02d", seconds)
            "$a:$b:$c"
        } else {
            val b = String.format("%02d", min)
            val c = String.format("%02d", seconds)
            "$b:$c"
        }
    }

}
inline fun Double.rtcFullDateOrTime() : String {
    val cal = Calendar.getInstance()
    cal.timeInMillis = (this * 1000).toLong()
    // A moment more than a day ahead shows as a full date. Anything nearer, including the past,
    // shows only the clock time.
    return when {
        (this - System.currentTimeMillis() / 1000.0) > 86400 -> SimpleDateFormat("MMMM d, yyyy").format(cal.time)
        else -> SimpleDateFormat("h:mm a").format(cal.time)
    }
}
inline fun Double.rtcMDY() : String {
    val cal = Calendar.getInstance()
    cal.timeInMillis = (this * 1000).toLong()
    return SimpleDateFormat("MMMM d, yyyy").format(cal.time)
}
inline fun Date.rtcFullTimeOneLine() : String {
    return SimpleDateFormat("MMMM d, yyyy 'at' h:mm a").format(this)
}
inline fun Date.toHMAEMDY() : String {
    return SimpleDateFormat("h:mm a EEEE, MM d, yyyy").format(this)
}
fun View.toCircle(color: Int) {
    // The tint only applies if circle_back inflates to a GradientDrawable. Any other type makes
    // the cast fail, the exception is swallowed, and the color stays unchanged.
    setBackgroundResource(R.drawable.circle_back)
    try {
        val ripple = background as GradientDrawable
        ripple.setColor(color)
    } catch (e: Exception) {

    }
}
inline fun String.toASI() : Int {
    var sum = 0
    for (c in iterator()) {
        // Adds up the UTF-16 code values of the characters, so "AB" gives 65 + 66 = 131, and an
        // empty string gives 0.
        sum += c.toInt()
    }
    return sum
}

fun RecyclerView.addOvereScroller(orient : Int, callback: (Boolean) -> Unit) {
    // The listener receives the over-scroll library's state numbers before and after each change.
    OverScrollDecoratorHelper.setUpOverScroll(this, orient).setOverScrollStateListener { _, oldState, newState ->
        Print.v("OVERSCROLL", "state changed new: $newState and old: $oldState")
        // state 3 is the bounce-back after an over-scroll; report whether it started from state 1
        if (newState == 3) {
            callback(oldState == 1)
        }
    }
}

fun String.toDateLong() : Long {
    // Expects "year_month_day". A part that is missing or not numeric throws.
    val ymd = split("_")
    val c = Calendar.getInstance()
    c.set(Calendar.YEAR, Integer.parseInt(ymd[0]))
    // Calendar.MONTH is zero-based and the part is used unchanged, so a middle part of 0 means
    // January and 1 means February.
    c.set(Calendar.MONTH, Integer.parseInt(ymd[1]))
    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]))
    // Only the date fields are set, so the result keeps the current time of day from
    // Calendar.getInstance.
    return c.timeInMillis
}

/**
 * The fragment's root view; throws when it has none yet (support-fragment 28 lacks this call).
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view yet")
