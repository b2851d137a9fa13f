/*
 * Shows popup menus and dialogs for a screen and reports each choice through a single
 * ItemSelectedCallback as an index and a string, so callers that use several of these methods must
 * tell the answers apart themselves. The menu passes the tapped position and label, the input
 * dialog index 0 and the typed text, the alert index 0 and ok, and the export chooser 0 with email
 * or 1 with print. createPDFFile is separate: it renders a view into a one-page PDF in the export
 * folder from Utz.
 */
package pelnenix.cpr_training_self.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.pdf.PdfDocument
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.shehabic.droppy.DroppyMenuItem
import com.shehabic.droppy.DroppyMenuPopup

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.utils.Utz

import java.io.File
import java.io.FileOutputStream

class DropView constructor(
    private val context: Context
    , private val callback: ItemSelectedCallback
) {

    /**
     * A separator follows every item, the last one included; the clicked position i is used to
     * look up the label in items.
     */
    fun show(av: View, items: List<String>) {
        val droppyBuilder = DroppyMenuPopup.Builder(context, av)
        for (s in items) {
            droppyBuilder.addMenuItem(DroppyMenuItem(s))
            droppyBuilder.addSeparator()
        }
        droppyBuilder.setOnClick({ view, i ->
            callback.onTapped(i, items[i])
        }).build().show()
    }

    /**
     * The field is prefilled with nm, and only the positive button reports, with index 0 and the
     * text as typed; cancel calls nothing.
     */
    fun showInputWindow(str: String, nm: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(str)
        val inflate = (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.tab_item_main, null)
        builder.setView(inflate)
        val ed = inflate.findViewById<EditText>(R.id.reInput)
        ed.setText(nm)
        builder.setPositiveButton(
            context.getString(R.string.ok)
        ) { di, i ->
            try {
                callback.onTapped(0, ed!!.text.toString())
            } catch (e: Exception) {

            }
        }
        builder.setNegativeButton(context.getString(R.string.cacel), null)
        builder.show()
    }

    /**
     * Only confirming reports, always as index 0 and ok.
     */
    fun showSimpleAlert(txt: String, mes: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(txt)
        builder.setMessage(mes)
        builder.setPositiveButton(context.getString(R.string.ok)) { di, i -> callback.onTapped(0, "ok") }
        builder.setNegativeButton(context.getString(R.string.cacel), null)
        builder.show()
    }

    /**
     * The dialog is shown first so each button can dismiss it before reporting; a failed dismiss
     * is ignored and the callback still runs.
     */
    fun askExportMethod() {
        val builder = AlertDialog.Builder(context)
        val inflate = (context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater).inflate(R.layout.dlg_printer, null)
        builder.setView(inflate)
        val dialog = builder.show()
        val emailB = inflate.findViewById<Button>(R.id.viaemail)!!
        emailB.setOnClickListener {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
            }
            callback.onTapped(0, "email")
        }
        val printB = inflate.findViewById<Button>(R.id.viaprint)!!
        printB.setOnClickListener {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
            }
            callback.onTapped(1, "print")
        }
    }

    companion object {

        private val TAG = "DROP_VIEW"
        /**
         * The file name joins renm and startTime. The page takes the view's pixel size, so the
         * view must already be laid out, since a zero size makes the page builder throw before the
         * try. The document is closed in every case after drawing; if opening or writing the file
         * fails, null is returned.
         */
        fun createPDFFile(info: CPR_Info, view: View): File? {
            val folderPath = Utz.folderPath
            var f: File? = File("$folderPath/${info.renm}${info.startTime.toString()}.pdf")
            // Create a new document.
            val document = PdfDocument()
            // page sized to the view, page number 1
            val pageInfo =
                PdfDocument.PageInfo.Builder(view.width, view.height, 1).create()
            // create a new page from the PageInfo
            val page = document.startPage(pageInfo)
            // draw the view into the page
            view.draw(page.canvas)
            // do final processing of the page
            document.finishPage(page)
            var os: FileOutputStream? = null
            try {
                // Write the document content

                os = FileOutputStream(f)
                document.writeTo(os)
            } catch (e: Exception) {
                // A file that could not be written is no export.
                f = null
            }

            // close the document
            document.close()
            if (os != null)
                try {
                    os.close()
                } catch (e: Exception) {
                }
            return f
        }
    }
}
