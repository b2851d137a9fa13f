/*
 * Shows a PDF file handed over in the launching intent, titled with a display name, and lets the
 * user share or print it. onCreate reads the "file" and "renm" extras into f and renm and closes
 * at once if either is missing, so the later handlers can use f!! after that check. The share
 * button hands the file to another app through a FileProvider URI. The print button passes
 * printAdapter to the system PrintManager, which calls onLayout and then onWrite, where f is
 * copied byte for byte. The debounced click subscriptions live in disposeBag and are cleared in
 * onDestroy.
 */
package pelnenix.cpr_training_self.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.widget.ImageButton

import com.github.barteksc.pdfviewer.PDFView
import com.jaeger.library.StatusBarUtil
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import me.grantland.widget.AutofitTextView

class ExportActivity : FragmentActivity() {
    private val disposeBag: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Set only in onCreate from the "file" extra; the print adapter and the button handlers read
     * it only after the null check there.
     */
    var f: File? = null
    var renm: String? = null
    /**
     * Passes the existing PDF through to the print system rather than drawing pages, so it depends
     * on f being set before printing starts.
     */
    private val printAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
            if (cancellationSignal != null && cancellationSignal.isCanceled) {
                callback?.onLayoutCancelled()
            } else {                //print data volumns are calculated
                // No page count is set, so it stays unknown at layout time; passing true to
                // onLayoutFinished marks the content as changed.
                val info = PrintDocumentInfo.Builder("report.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build()
                callback?.onLayoutFinished(info, true)
            }

        }

        // The requested pageRanges are not consulted: the whole file is copied and ALL_PAGES is
        // reported back.
        override fun onWrite(pageRanges: Array<PageRange>?, destination: ParcelFileDescriptor?, cancelCallback: CancellationSignal?, callback: WriteResultCallback?) {
            try {
                val output = FileOutputStream(destination!!.fileDescriptor)
                val input = FileInputStream(f!!)
                input.use({
                    output.use({ input.copyTo(output) })
                })
                input.close()
                output.close()
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onWriteFailed(e.toString())
                return
            }
            callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        StatusBarUtil.setColor(this@ExportActivity, resources.getColor(R.color.colorDarkTuneDark))
        disposeBag.add(
                RxView.clicks(findViewById<ImageButton>(R.id.left_icon))
                        .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe {
                            finish()
                        }
        )
        val recvIntent = intent
        if(recvIntent!=null){
            renm = recvIntent.getStringExtra("renm")
            try {
                // The extra must be a serialized File. A missing bundle or a value of another type
                // throws here, the exception is swallowed, and f stays null, so the check below
                // finishes the activity.
                f = recvIntent.extras.get("file") as File
            } catch(e : Exception){
            }
        }
        if(f==null || renm==null){
            finish()
            return
        }

        this.findViewById<AutofitTextView>(R.id.titleLabel).text = renm!!
        val vwr = this.findViewById<PDFView>(R.id.viewer)
        //load save result to viewer
        vwr.fromFile(f!!).defaultPage(0)
                .enableAntialiasing(true)
                .enableDoubletap(true)
                .enableSwipe(true)
                .load()

        this.findViewById<ImageButton>(R.id.mailBtn).setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "application/pdf"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, f!!.name)
            // The authority must match a FileProvider declared for this package, and f must lie in
            // one of its configured paths, or getUriForFile throws.
            val path = applicationContext.packageName + ".provider"
            val fileURI = FileProvider.getUriForFile(this, path, f!!)
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileURI)
            // Lets the chosen app read the content URI without holding any storage permission of
            // its own.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(sharingIntent, "Export"))
        }
        disposeBag.add(
                RxView.clicks(findViewById<ImageButton>(R.id.printBtn))
                        .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .subscribe {
                            val pManger = getSystemService(Context.PRINT_SERVICE) as PrintManager
                            // The file name becomes the print job name; null attributes leave the
                            // print dialog to pick defaults.
                            pManger.print(f!!.name, printAdapter, null)
                        }
        )
    }

    override fun onDestroy() {
        // Disposes the click subscriptions, so no pending debounced tap acts on a finishing
        // activity.
        disposeBag.clear()
        super.onDestroy()
    }
}
