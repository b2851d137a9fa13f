/*
 * Drives the record page and PDF export against records written straight into the local store.
 * record saves a CPR_RawData through InfoLoadHelper and DataRowHelper, and recordPage opens
 * MainActivity on the record tab and waits until a record is focused. row, rows and detail scroll
 * a RecyclerView before reading a holder, so off-screen positions still give views. menu and
 * answer tap a drop-down item and the latest AlertDialog's positive button, then idle the main
 * looper so the effects land. The last three tests check RcdAdaptor's day grouping,
 * CPR_Data_Row.preparePath's scaling and DropView.createPDFFile without the activity. NATIVE
 * graphics mode draws for real, so PDF pixels and path bounds can be checked.
 */
package pelnenix.cpr_training_self

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.shehabic.droppy.views.DroppyMenuItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import pelnenix.cpr_training_self.AppStartTest.Companion.texts
import pelnenix.cpr_training_self.activity.ExportActivity
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.activity.rcdFrag
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.data.CPR_Data_Row
import pelnenix.cpr_training_self.data.CPR_Info
import pelnenix.cpr_training_self.data.CPR_RawData
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.ScoreInfo
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.fragment.RcdAdaptor
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.DropView
import pelnenix.start.Host
import pelnenix.start.ShadowPrintManager
import java.io.File
import java.time.Duration
import java.util.Calendar

/** J12 and J13: the record page, and a record exported as a PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.start()
    }

    /** [hour] o'clock on the [day]th of March 2024. */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2024, Calendar.MARCH, day, hour, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /**
     * The day heading text, built through the same Utz conversions the list uses.
     */
    private fun day(time: Long) = Utz.convertToEEMMYD(Utz.toYMD(time))

    /** Saves an evaluation as RemoteService does, with a compression (depth 5, rate 100) each second for [rows] seconds. */
    private fun record(name: String, score: Int, startTime: Long, rows: Int = 0) = startTime.also {
        CPR_RawData(app).apply {
            this.startTime = startTime
            // The end is always one minute after the start, whatever rows is.
            endTime = startTime + 60000
            for (i in 1..rows) {
                // Keys are one second apart: with rows = 10 they run from start + 1000 to start +
                // 10000, with counts 1 to 10.
                counts[startTime + i * 1000L] = i
                depths[startTime + i * 1000L] = 5f
                bpms[startTime + i * 1000L] = 100f
            }
            scores = ScoreInfo(name).apply { final_ex_score = score }
            // The info row goes under user "user" with a fixed band, and then the data rows are
            // saved.
            InfoLoadHelper.insert(app, "user", CPR_Band("AA:BB:CC:DD:EE:FF", "CPR-1"), this)
            DataRowHelper.insert(app, this)
        }
    }

    /**
     * The record saved with this start time; single() also requires that a returned list holds
     * exactly one.
     */
    private fun stored(startTime: Long) = InfoLoadHelper.loadInfo(app, "sttime", startTime)?.single()

    private fun recordPage() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = PageInfo.record.v
        // The list is loaded once its first record is focused.
        Host.waitFor { Host.advance(50); rcdFrag!!.info.hasValue() }
    }

    private fun page() = rcdFrag!!.view!!
    private fun pool() = page().findViewById<RecyclerView>(R.id.rcdList)
    private fun holder(list: RecyclerView, i: Int): View {
        // Scrolling and then idling 20 ms lets the list lay out the holder; without it an
        // off-screen position has none, and the !! throws.
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The pool's row [i]: a day, or a record's name. */
    private fun row(i: Int) = holder(pool(), i)
    /**
     * The first non-empty text of each row, giving day headings and record names in list order.
     */
    private fun rows() = (0 until pool().adapter!!.itemCount).map { texts(row(it)).first { it.isNotEmpty() } }
    /** The texts of the record page's detail row [i]. */
    private fun detail(i: Int) = texts(holder(page().findViewById(R.id.recyclerView), i))
    /**
     * The y of the sliding container that holds the pool.
     */
    private fun poolY() = page().findViewById<View>(R.id.motherContainer).y

    /**
     * Depth-first search that returns the first view, itself included, that matches.
     */
    private fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), match) }.firstOrNull() }

    /** Taps [item] in the record menu (Main's subMenuBtn). */
    private fun menu(item: Int) {
        main.findViewById<View>(R.id.subMenuBtn).performClick()
        // Lets the drop-down open before its item, whose only text is the string, is looked up.
        Host.advance(200)
        find(main.window.decorView) { it is DroppyMenuItemView && texts(it) == listOf(main.getString(item)) }!!.performClick()
        Host.idle()
    }

    /**
     * Types input into reInput when one is given, confirms, and idles so the dialog's action
     * completes.
     */
    private fun answer(input: String? = null) = (ShadowAlertDialog.getLatestDialog() as AlertDialog).run {
        input?.let { findViewById<EditText>(R.id.reInput).setText(it) }
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    @Test
    fun recordPageListsByDayFocusesRenamesAndDeletes() {
        val yesterday = record("Yesterday", 60, at(3, 15), rows = 10)
        val morning = record("Morning", 70, at(4, 10))
        val noon = record("Noon", 80, at(4, 11))
        recordPage()
        // Newest day first and newest record first within it; only the focused record's day shows
        // its records.
        assertEquals(listOf(day(noon), "Noon", "Morning", day(yesterday)), rows())
        assertTrue("Noon" in detail(3))
        // Tapping yesterday's heading opens it (five rows); tapping noon's heading then closes
        // that day.
        row(3).performClick()
        Host.waitFor { rows().size == 5 }
        row(0).performClick()
        assertEquals(listOf(day(noon), day(yesterday), "Yesterday"), rows())

        // The pool slides between its shown top and the page's bottom, ending at either.
        val (top, bottom) = Utz.dp2px(130) to Utz.getViewHeight(main)
        page().findViewById<View>(R.id.actionBtn).performClick()
        Host.advance(1000)
        assertEquals(top.toFloat(), poolY())
        // Tapping a record slides the pool back down and focuses that record, whose detail shows
        // its name and score.
        row(2).performClick()
        Host.advance(1000)
        assertEquals(bottom.toFloat(), poolY())
        assertTrue("Yesterday" in detail(3) && "60" in detail(7))
        // The depth and rate graphs
        Host.waitFor { holder(page().findViewById(R.id.recyclerView), 16).findViewById<FrameLayout>(R.id.lineCanvas).childCount == 2 }

        menu(R.string.re_re)
        answer("Renamed")
        assertEquals("Renamed", stored(yesterday)!!.renm)
        assertTrue("Renamed" in detail(3))
        menu(R.string.del_re)
        // Deleting asks twice, so two dialogs are confirmed in turn.
        answer()
        answer()
        Host.waitFor { stored(yesterday) == null }
        assertEquals(listOf(day(noon), day(yesterday)), rows())

        row(0).performClick()
        Host.waitFor { rows().size == 4 }
        // Rows 1 and 2 are Noon and Morning; the long press shows the delete bar, and deleteBtn
        // with one confirmation removes both.
        row(1).performLongClick()
        Host.idle()
        assertEquals(View.VISIBLE, page().findViewById<View>(R.id.deleteContainer).visibility)
        row(1).performClick()
        row(2).performClick()
        page().findViewById<View>(R.id.deleteBtn).performClick()
        Host.advance(300)
        answer()
        Host.waitFor { stored(noon) == null && stored(morning) == null }
        assertEquals(listOf(day(noon), day(yesterday)), rows())
    }

    @Test
    fun exportAsksForStorageThenShowsSharesAndPrintsThePdf() {
        // 30 rows give the detail graphs to draw into the PDF.
        record("Morning", 70, at(4, 10), rows = 30)
        recordPage()
        menu(R.string.ex_re)
        // Export first starts PermissionManager; it is built from that started intent and granted,
        // and only then does ExportActivity start with the file extra.
        val ask = Robolectric.buildActivity(PermissionManager::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Host.advance(100)
        Host.answerPermissions(ask, true)
        val shown = shadowOf(main).nextStartedActivity
        assertEquals(ExportActivity::class.java.name, shown.component!!.className)
        val pdf = shown.extras!!.get("file") as File
        val detail = page().findViewById<LinearLayout>(R.id.canvasView)
        PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use {
            // The PDF page has the pixel size of the detail's canvasView.
            assertEquals(detail.width to detail.height, it.openPage(0).run { width to height })
        }

        val export = Robolectric.buildActivity(ExportActivity::class.java, shown).setup().get()
        assertEquals(1, (export.findViewById<ViewGroup>(R.id.viewer).getChildAt(0) as ViewGroup).childCount)
        export.findViewById<View>(R.id.mailBtn).performClick()
        // The mail button starts a wrapping intent; the ACTION_SEND inside carries the PDF's uri,
        // whose bytes must equal the file's.
        val send = shadowOf(export).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = app.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }
        assertTrue(pdf.readBytes().contentEquals(shared))
        export.findViewById<View>(R.id.printBtn).performClick()
        Host.advance(200)
        // ShadowPrintManager records print jobs by file name; the printed bytes must equal the
        // PDF's.
        assertTrue(pdf.readBytes().contentEquals(ShadowPrintManager.jobs.getValue(pdf.name).readBytes()))
    }

    /** A saved record joins the list: a new day goes on top, its own day at the head, and a shown record stays once. */
    @Test
    fun savedRecordsJoinTheirDay() {
        record("First", 50, at(4, 10))
        record("Older", 50, at(2, 10))
        // The adaptor loads on its own, so the test waits for its three starting items.
        val adaptor = RcdAdaptor(app, null)
        Host.waitFor { Host.advance(50); adaptor.itemCount == 3 }
        fun info(name: String, time: Long) = CPR_Info(name, time).apply { f_ex = 50 }
        adaptor.appendInfo(info("Next day", at(5, 9)))
        adaptor.appendInfo(info("Next day", at(5, 9)))
        adaptor.appendInfo(info("Later", at(5, 12)))
        // Headings come back as non-CPR_Info values, here 0, 1 and 2 from the top; records are
        // mapped to their names.
        val flat = (0 until adaptor.itemCount).map { adaptor.getItem(it).let { (it as? CPR_Info)?.renm ?: it } }
        // The repeated "Next day" appears once, the new day goes on top with its newest record
        // first, and the older record stays hidden under heading 2.
        assertEquals(listOf(0, "Later", "Next day", 1, "First", 2), flat)
        assertEquals("Later", adaptor.focusInfo.value!!.renm)
    }

    /** Two minutes span the graph's width; depth 7 and rate 200 its height; only compressions and rates above 0 are drawn. */
    @Test
    fun graphScalesTimeDepthAndRate() {
        val width = 240f
        val height = Utz.dp2px(172).toFloat()
        fun row(t: Long, count: Int, depth: Float, bpm: Float) = CPR_Data_Row(0, t, count).apply { depthAt = depth; bpmAt = bpm }
        // Worked: width 240 spans two minutes, so t = 60000 lands at x = 120 = width / 2. Depth
        // 3.5 is half of 7, so it draws from the bottom to height / 2, and depth 7 reaches the
        // top. Rate 100 is half of 200. The row with count -1 and rate -1 draws neither.
        val packet = CPR_Data_Row.preparePath(listOf(row(60000, 2, 7f, 200f), row(0, 1, 3.5f, 100f), row(30000, -1, 5f, -1f)), width)!!
        fun bounds(p: android.graphics.Path) = RectF().also { p.computeBounds(it, true) }
        assertEquals(listOf(RectF(0f, height / 2, 0f, height), RectF(width / 2, 0f, width / 2, height)), packet.dPaths!!.map(::bounds))
        assertEquals(RectF(0f, 0f, width / 2, height / 2), bounds(packet.bPath!!))
        // Null when no row draws anything, and for an empty list.
        assertNull(CPR_Data_Row.preparePath(listOf(row(0, -1, 5f, -1f)), width))
        assertNull(CPR_Data_Row.preparePath(emptyList(), width))
    }

    /** The PDF holds one page of the view's size, drawn as the view draws itself, named by the record. */
    @Test
    fun pdfIsTheViewOnOnePage() {
        val view = LinearLayout(app).apply {
            // Two equal-weight children split the 200 px width: red over x 0 to 100 and blue over
            // x 100 to 200.
            addView(View(app).apply { setBackgroundColor(Color.RED) }, LinearLayout.LayoutParams(0, 100, 1f))
            addView(View(app).apply { setBackgroundColor(Color.BLUE) }, LinearLayout.LayoutParams(0, 100, 1f))
            // Measured and laid out by hand because the view is never attached to a window.
            measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            layout(0, 0, 200, 100)
        }
        // a record named with a slash names no folder: no file is made
        assertNull(DropView.createPDFFile(CPR_Info("1/2", 5L), view))
        // The file name is the record name followed by its start time: "Test" and 5 give Test5.pdf
        // in Utz.folderPath.
        val file = DropView.createPDFFile(CPR_Info("Test", 5L), view)!!
        assertEquals(File(Utz.folderPath, "Test5.pdf"), file)
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
            assertEquals(1, pdf.pageCount)
            val page = pdf.openPage(0)
            assertEquals(200 to 100, page.width to page.height)
            // The white background shows any unpainted area; (50, 50) falls in the red half and
            // (150, 50) in the blue one.
            val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            assertEquals(Color.RED to Color.BLUE, bitmap.getPixel(50, 50) to bitmap.getPixel(150, 50))
        }
    }
}
