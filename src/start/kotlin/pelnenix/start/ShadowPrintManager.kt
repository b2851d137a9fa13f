package pelnenix.start

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * The host's print spooler (Robolectric has no print service, so PrintManager.print does nothing
 * there; registered in robolectric.properties): as the system's "save as PDF" printer does, it has
 * the app's adapter lay the document out and write it to a file, kept in [jobs] under the job's name.
 */
@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val out = File.createTempFile("print", ".pdf")
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) =
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY).use {
                    documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) {
                            jobs[printJobName] = out
                        }
                    })
                }
        }, null)
        documentAdapter.onFinish()
        return null
    }

    companion object {
        val jobs = mutableMapOf<String, File>()
    }
}
