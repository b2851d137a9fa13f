/*
 * Stands in for the native side of Android's PDF classes with PDFBox. ShadowPdfDocument keeps one
 * white bitmap per started page, hands the app a Canvas over it, and on writeTo turns each bitmap
 * into an image filling a PDF page of the same size. ShadowPdfRenderer loads the whole file into a
 * PDDocument, and each page it opens is a ShadowPdfRendererPage that takes that document from the
 * renderer's shadow. Pages must therefore be opened and rendered before the renderer is closed,
 * since close closes and drops the document.
 */
package pelnenix.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.OutputStream

/*
 * The host's part of android.graphics.pdf, whose native side Robolectric lacks (registered for the
 * start and every test in robolectric.properties). PDFBox reads and writes the PDF files.
 */

/** A page is drawn on a Canvas over a white Bitmap of its size; writeTo puts each page in the PDF as an image. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Used to run PdfDocument's own private checks and to set its current page.
     */
    @RealObject private lateinit var real: PdfDocument
    /**
     * Bitmaps in the order their pages were started; nativeWriteTo writes them in that order.
     */
    private val pages = mutableListOf<Bitmap>()

    /**
     * The handle is only passed back to nativeWriteTo and nativeClose, which do not read it.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // A closed document or a page left unfinished throws here, as on a device, before any
        // bitmap is added.
        for (check in listOf("throwIfClosed", "throwIfCurrentPageNotFinished")) ReflectionHelpers.callInstanceMethod<Any>(real, check)
        // The white fill matters because the write keeps RGB only: an unpainted transparent pixel
        // (0x00000000) would come out black.
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        pages += bitmap
        // The Canvas draws straight into the bitmap kept in pages, so whatever the app draws is
        // what gets written.
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
                from(Canvas::class.java, Canvas(bitmap)), from(PdfDocument.PageInfo::class.java, info))
        // PdfDocument's finishPage and its unfinished-page check read this field, so it must hold
        // the page just made.
        ReflectionHelpers.setField(real, "mCurrentPage", page)
        return page
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = PDDocument().use { pdf ->
        for (bitmap in pages) {
            val (w, h) = bitmap.width to bitmap.height
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            // TYPE_INT_RGB drops the alpha channel of each pixel.
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
            // One pixel becomes one point, so a 595×842 bitmap gives a 595×842-point page.
            val page = PDPage(PDRectangle(w.toFloat(), h.toFloat())).also(pdf::addPage)
            // The image is drawn from the corner to the page's full size, and the lossless
            // encoding keeps every pixel value.
            PDPageContentStream(pdf, page).use { it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, w.toFloat(), h.toFloat()) }
        }
        // The document goes to out in one piece and is closed by use afterwards.
        pdf.save(out)
    }

    /**
     * Drops the page bitmaps, so a closed document writes no pages.
     */
    @Implementation
    protected fun nativeClose(document: Long) = pages.clear()
}

/** Opens a PDF file and counts its pages. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    /**
     * Read by ShadowPdfRendererPage; it is null once close has run.
     */
    internal var document: PDDocument? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole descriptor into memory before parsing.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    /**
     * Throws NullPointerException after close.
     */
    @Implementation
    fun getPageCount() = document!!.numberOfPages

    /**
     * The reflective constructor call is handled by ShadowPdfRendererPage.__constructor__ with the
     * same renderer and index.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() {
        document?.close()
        document = null
    }
}

/** A page of [ShadowPdfRenderer]'s document, drawn into a Bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        // Takes the renderer's document as it is now; a renderer already closed makes this throw.
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document!!
        this.index = index
    }

    /**
     * The media box is in points and is truncated, so 595.5 gives 595.
     */
    @Implementation
    fun getWidth() = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight() = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page over what the bitmap holds, scaled to fill it (no clip or transform is given here). */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val (w, h) = destination.width to destination.height
        val pixels = IntArray(w * h).also { destination.getPixels(it, 0, w, 0, 0, w, h) }
        // The bitmap's current pixels are copied in first, so the page is drawn over them.
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
        // The scale factors map the page onto the bitmap: a 1190-pixel-wide bitmap for a 595-point
        // page gives 2.0.
        image.createGraphics().apply { PDFRenderer(document).renderPageToGraphics(index, this, w / getWidth().toFloat(), h / getHeight().toFloat()) }.dispose()
        // getRGB reuses the pixels array and returns it, and the drawn result goes back into the
        // bitmap.
        destination.setPixels(image.getRGB(0, 0, w, h, pixels, 0, w), 0, w, 0, 0, w, h)
    }

    /**
     * Leaves the document open, because the renderer owns it.
     */
    @Implementation
    fun close() {}
}
