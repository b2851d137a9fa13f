package pelnenix.cpr_training_self

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.activity.rcdFrag
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.CPR_RawData
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.RemoteCPRMarker
import pelnenix.cpr_training_self.data.ScoreInfo
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.credo_edu.cloud.RemoteData
import pelnenix.credo_edu.cloud.S3DataContentType
import pelnenix.credo_edu.cloud.S3Interface
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.History
import pelnenix.credo_edu.model.Student
import pelnenix.start.Host
import stubs.server.DataServer
import stubs.server.S3Server
import java.io.File
import java.util.UUID

/** J16: a record's report sent to the trainer; J18's History calls: load, loadPdf, remove. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val app = RuntimeEnvironment.getApplication()
    /** Rows of this test alone, on a server that keeps them for the whole run. */
    private val trainer = "trainer-" + UUID.randomUUID()
    private val student = "student-" + UUID.randomUUID()

    @Before
    fun setUp() {
        Host.start()
        DataServer.start()
        S3Server.start()
    }

    private fun find(qry: JSONObject) = JSONArray(ApiData.sendPacket("History", PostAction.Find, null, qry, null).data!!)

    private fun history(fileName: String, saved: Double, whose: String = student) = History().also {
        it.fileName = fileName
        it.saved = saved
        it.whose = whose
        it.trainer = trainer
        it.objectId = JSONObject(ApiData.sendPacket("History", PostAction.Save, Gson().toJson(it), null, null).data!!).getString("objectId")
    }

    private fun <T> call(start: (ResAsyncCallback<T>) -> Unit): Pair<T?, String?> {
        var answer: Pair<T?, String?>? = null
        start(object : ResAsyncCallback<T> {
            override fun OK(result: T) { answer = result to null }
            override fun Fail(errStr: String) { answer = null to errStr }
        })
        Host.waitFor { answer != null }
        return answer!!
    }

    private fun load(lt: Double? = null) = call<List<History>> { History.load(app, trainer, lt, it) }

    private fun names(loaded: Pair<List<History>?, String?>) = loaded.first!!.map { it.fileName }

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        var done = false
        start { answer = it; done = true }
        Host.waitFor(60) { done }
        return answer as T
    }

    private fun upload(file: File, key: String) = await<File?> { done ->
        RemoteData(app, object : S3Interface {
            override fun onStart() {}
            override fun onProgress(progress: Float) {}
            override fun onCompleted(file: File?) = done(file)
            override fun onError(err: String) = done(null)
        }).upload(file, key, S3DataContentType.pdf)
    }

    private fun offline() =
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /** Taps the item of the record page's menu (MainActivity's subMenuBtn) that shows [text]. */
    private fun menu(main: MainActivity, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        main.findViewById<View>(R.id.subMenuBtn).performClick()
        var item: View? = null
        Host.waitFor { Host.advance(50); item = find(main.window.decorView); item != null }
        while (!item!!.hasOnClickListeners()) item = item!!.parent as View
        item!!.performClick()
    }

    private fun sent(key: NotKey) = shadowOf(app).broadcastIntents.filter { it.action == key.str }

    @Test
    fun uploadFromTheRecordMenuSendsTheReportOnce() {
        val start = System.currentTimeMillis() - 120000
        CPR_RawData(app).apply {
            startTime = start
            endTime = start + 60000
            scores = ScoreInfo("Session").apply { final_ex_score = 80 }
            InfoLoadHelper.insert(app, "kim", CPR_Band("AA:BB:CC:DD:EE:FF", "CPR-1"), this)
            DataRowHelper.insert(app, this)
        }
        // Saved while the student was in the trainer's session (RemoteService's saveData does this).
        RemoteCPRMarker.insert(app, start.toString(), trainer)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Bus.getSharedBus(app).socket!!.apply {
            master.onNext(Channel().apply { masterId = trainer })
            client.onNext(Student().apply { uid = student; unm = "kim" })
        }
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = PageInfo.record.v
        // the record shown, and its detail laid out (the PDF is made from it)
        Host.waitFor { Host.advance(50); rcdFrag!!.info.value?.startTime == start && main.findViewById<View>(R.id.canvasView).width > 0 }

        menu(main, "Upload")
        val fileName = "${start / 1000.0}_kim"
        Host.waitFor(60) { Host.advance(50); sent(NotKey.remoteCprSaved).isNotEmpty() }
        val pdf = File(Environment.getExternalStorageDirectory(), "credoeduself/Session$start.pdf")
        assertArrayEquals(pdf.readBytes(), S3Server.file("pdfs/$fileName.pdf")!!.readBytes())
        val row = find(JSONObject().put("trainer", trainer)).getJSONObject(0)
        assertEquals(listOf(fileName, student), listOf(row.getString("fileName"), row.getString("whose")))

        // A second upload finds the History row and sends nothing.
        S3Server.file("pdfs/$fileName.pdf")!!.delete()
        shadowOf(app).clearBroadcastIntents()
        menu(main, "Upload")
        // isBusy ends once after the PDF is made, and once more when the service is done.
        fun busyEndsTwice() = Host.waitFor(60) { Host.advance(50); sent(NotKey.isBusy).count { !it.getBooleanExtra(Extra.ext0.str, true) } == 2 }
        busyEndsTwice()
        assertNull(S3Server.file("pdfs/$fileName.pdf"))
        assertEquals(1, find(JSONObject().put("trainer", trainer)).length())

        // Without network the lookup fails, nothing is sent, and the busy state ends all the same.
        shadowOf(app).clearBroadcastIntents()
        HomeTest.networkDown {
            menu(main, "Upload")
            busyEndsTwice()
        }
        assertNull(S3Server.file("pdfs/$fileName.pdf"))
    }

    @Test
    fun historiesAreLoadedCachedAndReadBack() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = history("100.0_a", 100.0)
        history("200.0_b", 200.0)
        history("300.0_c", 300.0, whose = "other")
        // A trainer's page: newest first, saved up to lt; each loaded row goes to the cache.
        assertEquals(listOf("100.0_a"), names(load(lt = 150.0)))
        assertEquals(listOf("300.0_c", "200.0_b", "100.0_a"), names(load()))
        // A student's histories, from the server.
        assertEquals(listOf("100.0_a", "200.0_b"), names(call<List<History>> { History.load(student, it) }))

        // By file names: the cached rows are read back and only the others asked of the server,
        // where one of the cached rows is gone by now.
        ApiData.sendPacket("History", PostAction.Remove, null, JSONObject().put("objectId", old.objectId), null)
        history("400.0_d", 400.0)
        assertEquals(listOf("400.0_d", "100.0_a"), names(call<List<History>> { History.load(app, listOf("100.0_a", "400.0_d"), trainer, it) }))
        // the server has none of the others: the cached rows alone
        assertEquals(listOf("100.0_a"), names(call<List<History>> { History.load(app, listOf("100.0_a", "999.0_z"), trainer, it) }))

        // Offline, the cache answers a page as the server would: newest first, saved below lt.
        offline()
        assertEquals(listOf("200.0_b", "100.0_a"), names(load(lt = 300.0)))
        assertEquals("Network is not available..", load(lt = 50.0).second)
    }

    @Test
    fun reportIsDownloadedAndRemoved() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val report = File(app.filesDir, "report.pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val his = history("500.0_kim", 500.0)
        upload(report, "pdfs/500.0_kim.pdf")!!

        val got = await<File?> { his.loadPdf(app, it) }!!
        assertEquals(File(app.cacheDir, "500.0_kim.pdf").canonicalPath, got.canonicalPath)
        assertArrayEquals(report.readBytes(), got.readBytes())
        // a download ends with its completion
        val events = mutableListOf<String>()
        RemoteData(app, object : S3Interface {
            override fun onStart() { events += "start" }
            override fun onProgress(progress: Float) {}
            override fun onCompleted(file: File?) { events += "done" }
            override fun onError(err: String) { events += "error" }
        }).download("pdfs/500.0_kim.pdf", File(app.cacheDir, "copy.pdf"))
        Host.waitFor(60) { "done" in events }
        Host.advance(300)
        assertEquals("done", events.last())
        // a report's name, as RemoteService makes it, reads as the student's and the time it was saved
        assertEquals("kim" + Utz.convertDateToStrTMS(java.util.Date(1_500_000_000_123)),
                History().apply { fileName = "${1_500_000_000_123 / 1000.0}_kim" }.readableName)

        assertNull(await<String?> { his.remove(app, it) })
        assertEquals(0, find(JSONObject().put("objectId", his.objectId)).length())
        assertNull(S3Server.file("pdfs/500.0_kim.pdf"))
        assertEquals(false, got.exists())
    }

    @Test
    fun missingOrOutsideReportsGiveNoFile() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(await<File?> { History().apply { fileName = "600.0_none" }.loadPdf(app, it) })
        assertNull(await<File?> { History().apply { fileName = "../600.0_out" }.loadPdf(app, it) })
        assertEquals("invalid request format..", await<String?> { History().remove(app, it) })
    }
}
