// Stand-in for the com.github.barteksc.pdfviewer library, written for this app, with only the
// members the app calls: a scrolling column of a PDF file's pages, rendered by PdfRenderer.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var swipe = true
    private var doubletap = false
    private val doubleTapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // A double tap here toggles between 1x and 2x, while the library steps through its mid and
        // max zoom and then resets.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Toggles between fitting the width and twice that size.
            val scale = if (pages.scaleX == 1f) 2f else 1f
            pages.pivotX = e.x
            pages.pivotY = e.y + scrollY
            pages.scaleX = scale
            pages.scaleY = scale
            return true
        }
    })

    init {
        addView(pages)
    }

    fun fromFile(file: File) = Configurator(file)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (doubletap) doubleTapDetector.onTouchEvent(ev)
        return swipe && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = swipe && super.onInterceptTouchEvent(ev)

    inner class Configurator(private val file: File) {
        private var defaultPage = 0
        // In this stub antialiasing and double tap start off, while the library's Configurator
        // turns both on by default.
        private var antialiasing = false
        private var doubletap = false
        private var swipe = true

        fun defaultPage(page: Int): Configurator {
            defaultPage = page
            return this
        }

        fun enableAntialiasing(enable: Boolean): Configurator {
            antialiasing = enable
            return this
        }

        fun enableDoubletap(enable: Boolean): Configurator {
            doubletap = enable
            return this
        }

        fun enableSwipe(enable: Boolean): Configurator {
            swipe = enable
            return this
        }

        // The stub renders every page at once on the calling thread, while the library decodes in
        // the background. An IOException is only logged here, with no error callback.
        fun load() {
            this@PDFView.swipe = swipe
            this@PDFView.doubletap = doubletap
            pages.removeAllViews()
            try {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        // Pages are rendered at the view's width, or the screen's before layout.
                        val targetWidth = if (width > 0) width else resources.displayMetrics.widthPixels
                        for (i in 0 until renderer.pageCount) {
                            renderer.openPage(i).use { page ->
                                val bitmap = Bitmap.createBitmap(targetWidth, targetWidth * page.height / page.width, Bitmap.Config.ARGB_8888)
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pages.addView(ImageView(context).apply {
                                    adjustViewBounds = true
                                    setImageBitmap(bitmap)
                                    (drawable as BitmapDrawable).isFilterBitmap = antialiasing
                                })
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("PDFView", "cannot open $file", e)
                return
            }
            post { pages.getChildAt(defaultPage)?.let { scrollTo(0, it.top) } }
        }
    }
}
