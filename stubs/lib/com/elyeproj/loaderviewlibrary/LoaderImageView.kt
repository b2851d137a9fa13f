// Stand-in for the com.elyeproj.loaderviewlibrary library, written for this app, with only the
// members the app calls: an image view that shows a grey loading block while it has no image.
package com.elyeproj.loaderviewlibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView

open class LoaderImageView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ImageView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        if (drawable == null) {
            canvas.drawColor(Color.LTGRAY)
        } else {
            super.onDraw(canvas)
        }
    }
}
