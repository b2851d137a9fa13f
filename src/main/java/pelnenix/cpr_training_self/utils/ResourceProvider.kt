/*
 * Looks up strings, colors and drawables by resource id through the wrapped Context, so callers
 * need only this object; a null string lookup becomes an empty string.
 */
package pelnenix.cpr_training_self.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

class ResourceProvider(
        private val context: Context
) {

    fun getString(@StringRes id: Int): String = context.getString(id) ?: ""

    fun getColor(@ColorRes id: Int): Int = context.resources.getColor(id)

    fun getDrawable(@DrawableRes id: Int): Drawable? = context.resources.getDrawable(id)

}
