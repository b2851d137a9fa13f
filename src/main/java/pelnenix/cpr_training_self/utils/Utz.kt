/*
 * Static helpers reached through the companion object without an instance: padding, time rounding,
 * date formatting, screen and density measures, alerts, keyboard hiding, a colour picked from a
 * string, the export folder and a bubble popup. toYMD writes a year_month_day key with zero-based
 * months and convertToEEMMYD reads that same format back, so the two must change together. Several
 * helpers that call into the system catch exceptions and fall back, return null or do nothing
 * instead of throwing.
 */
package pelnenix.cpr_training_self.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.amulyakhare.textdrawable.TextDrawable
import com.cpiz.android.bubbleview.BubblePopupWindow
import com.cpiz.android.bubbleview.BubbleTextView
import com.tapadoo.alerter.Alerter

import pelnenix.cpr_training_self.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Utz {


    companion object {

        /**
         * Pads on the right to at least 18 characters, e.g. CPR gains 15 spaces; longer strings
         * come back unchanged.
         */
        fun fillString(s : String) : String {
            var nw : String = s
            while (nw.length < 18) {
                nw += " "
            }
            return nw
        }
        /**
         * Current time in milliseconds rounded down to a multiple of 10 by integer division, e.g.
         * 1234567 becomes 1234560.
         */
        val truncateTime : Long
        get(){
            val cur : Long = System.currentTimeMillis()
            val d : Long = 10
            return (cur / d) * d
        }

        /**
         * If Alerter throws, a long toast shows the message alone, without the title.
         */
        fun showSimpleAlert(ac: Activity, t: String, m: String){
            try {
                Alerter.create(ac)
                    .setTitle(t)
                    .setText(m)
                    .show()
            } catch (e: Exception) {
                e.printStackTrace()
                val toast = Toast.makeText(ac, m, Toast.LENGTH_LONG)
                toast.show()
            }
        }

        /**
         * Uses the system display density and truncates, e.g. 15 dp at density 2.75 gives 41 px.
         */
        fun dp2px(dp: Int): Int {
            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }

        /**
         * The round shape has a fully transparent fill, so only the bold 15 dp text in colour c is
         * visible.
         */
        fun getTextDrawable(s: String, c: Int) : Drawable {
            return TextDrawable.builder()
                .beginConfig()
                .textColor(c)
                .bold()
                .fontSize(dp2px(15))
                .endConfig()
                .buildRound(s, Color.parseColor("#00000000"))
        }

        /**
         * Calendar.MONTH is zero-based, so January is written as 0, and no part is zero-padded.
         */
        fun toYMD(l: Long): String {
            val cal = Calendar.getInstance()
            cal.timeInMillis = l
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            return "" + year + "_" + month + "_" + day

        }

        fun convertToEEMYD(l: Long): String {
            val dateFormat = SimpleDateFormat("EEEE, MM d, yyyy")
            val cal = Calendar.getInstance()
            cal.timeInMillis = l
            val date = cal.time

            return dateFormat.format(date)
        }

        fun convertToMYD(l: Long): String {
            val dateFormat = SimpleDateFormat("MM d, yyyy")
            val cal = Calendar.getInstance()
            cal.timeInMillis = l
            val date = cal.time

            return dateFormat.format(date)
        }

        /**
         * Reads a toYMD key back; the zero-based month goes to Calendar unchanged, so the round
         * trip matches, while the time of day stays the current one. Fewer than three parts or a
         * non-number throws inside the try and yields null.
         */
        fun convertToEEMMYD(s: String): String? {
            val str = s.split("_")
            val cal = Calendar.getInstance()
            try {
                cal.set(Calendar.YEAR, str[0].toInt())
                cal.set(Calendar.MONTH, str[1].toInt())
                cal.set(Calendar.DATE, str[2].toInt())
                return convertToEEMYD(cal.timeInMillis)
            } catch (e: Exception) {

            }

            return null
        }

        fun convertToHMA(l: Long): String {
            val dateFormat = SimpleDateFormat("h:mm a")
            val cal = Calendar.getInstance()
            cal.timeInMillis = l
            val date = cal.time

            return dateFormat.format(date)
        }


        /**
         * One or more allowed characters, an at sign, a domain of letters, digits, dots or
         * hyphens, then a dot and 2 to 4 letters.
         */
        const val REGEX_EMAIL =
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$"


        fun convertDateToStrTMS(d: Date): String {
            val dateFormat = SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a")

            return dateFormat.format(d)
        }

        fun getViewHeight(activity: Activity): Int {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

        fun getViewWidth(activity: Activity): Int {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }


        /**
         * Sums the character codes and takes the sum modulo the size of materialColors, so equal
         * strings get equal colours; e.g. ab sums to 195, which with ten colours picks index 5. An
         * empty string makes reduce throw.
         */
        fun stringToColor(context: Context, s: String): Int {
            val sum = s.map { it -> it.toInt() }.reduce { i, i1 -> i + i1 }
            val colorArray = context.resources.obtainTypedArray(R.array.materialColors)
            return colorArray.getColor(sum % colorArray.length(), 0)
        }


        /**
         * With no focused view currentFocus is null, the !! throws and the catch leaves the
         * keyboard as it is.
         */
        fun hideKeyBoard(a: Activity) {

            val imm = a.applicationContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                imm.hideSoftInputFromWindow(a.currentFocus!!.windowToken, 0)
            } catch (e: Exception) {

            }
        }

        /**
         * Each read creates the folder if it is missing; a failed mkdirs is not reported and the
         * path is returned anyway.
         */
        val folderPath: String
            get() {
                var path =
                    Environment.getExternalStorageDirectory().toString() + "/credoeduself"
                val gFolder = File(path)
                if (!gFolder.exists()) gFolder.mkdirs()
                path = gFolder.path
                return path
            }



        /**
         * If no app handles ACTION_VIEW for the path, the exception is swallowed and nothing
         * opens.
         */
        fun openWeb(context: Context, path: String) {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(path)
                )
                context.startActivity(intent)
            } catch (e: Exception) {

            }
        }

        /**
         * Under a day gives Today, under a week This week, then whole weeks up to 30 days, whole
         * 30-day months up to 365 days, then 365-day years. Division truncates, e.g. 10 days gives
         * 1 week(s) ago and 100 days 3 month(s) ago. A future l gives negative seconds, which land
         * in the last branch.
         */
        fun getTimePast(l: Long): String {
            val now = System.currentTimeMillis()
            val seconds = (now - l) / 1000

            // lengths in seconds
            val day: Long = 86400
            val week: Long = 604800
            val month: Long = 2592000
            val year: Long = 31536000
            return when {
                seconds in 0 until day -> "Today"
                seconds in day until week -> "This week"
                seconds in week until month -> {
                    val values = seconds / day / 7

                    "$values week(s) ago"
                }
                seconds in month until year -> {
                    val values = seconds / day / 30
                    "$values month(s) ago"
                }
                else -> {
                    val values = seconds / year
                    return "$values year(s) ago"
                }

            }
        }

        /**
         * Returns the popup configured but not shown, or null if inflating or setup throws. It
         * closes after a delay of 10000, or on a touch on it, but not on a touch outside.
         */
        fun showBubbleView(context: Context, mes: String): BubblePopupWindow? {
            var bubblePopupWindow: BubblePopupWindow? = null
            try {
                val contentView =
                    LayoutInflater.from(context).inflate(R.layout.bubble_view, null)
                val lay = contentView.findViewById<BubbleTextView>(R.id.btxt)
                lay.text = mes
                bubblePopupWindow = BubblePopupWindow(contentView, lay)
                bubblePopupWindow.setCancelOnLater(10000)
                bubblePopupWindow.setCancelOnTouchOutside(false)
                bubblePopupWindow.setCancelOnTouch(true)
            } catch (e: Exception) {
            }
            return bubblePopupWindow
        }

        val appVersion: String
            get() {
                var version = "1.0.0"
                try {
                    version = "2.0.0"
                } catch (e: Exception) {

                }

                return version
            }

    }
}
