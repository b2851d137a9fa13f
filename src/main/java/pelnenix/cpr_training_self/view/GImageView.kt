/*
 * Image view that shows a grey tinted placeholder until setImage is called, then hides itself for
 * a null URL, shows the no-network image while offline, or clears the tint and lets Picasso load
 * the URL when online. setColorFilter with one colour tints the whole drawable, so the online
 * branch resets it to transparent.
 */
package pelnenix.cpr_training_self.view

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

import com.elyeproj.loaderviewlibrary.LoaderImageView
import com.squareup.picasso.Picasso

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiUtz

class GImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LoaderImageView(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(
            Color.parseColor(
            "#444444"
        )
        )
        setColorFilter(
            Color.parseColor(
            "#777777"
        )
        )
        scaleType = ScaleType.CENTER
    }

    /**
     * The offline branch does not set scaleType back to CENTER, so after one online load the view
     * keeps CENTER_CROP; a null URL sets GONE, and later calls leave visibility as it is.
     */
    fun setImage(urlStr: String?) {
        if (urlStr == null) {
            visibility = GONE
            return
        }
        if (!ApiUtz.isOnline(context)) {

            setBackgroundColor(Color.parseColor("#444444"))
            setColorFilter(Color.parseColor("#777777"))
            setImageResource(R.mipmap.nonet)
        } else {
            setBackgroundColor(Color.parseColor("#00000000"))
            setColorFilter(Color.parseColor("#00000000"))
            try {
                setImageDrawable(null)
                val picasso = Picasso.get()
                picasso.load(Uri.parse(urlStr)).into(this)
                scaleType = ScaleType.CENTER_CROP
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    companion object {

        private val TAG = "G_IMV_VIEW"
    }
}
