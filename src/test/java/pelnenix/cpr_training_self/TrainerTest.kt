package pelnenix.cpr_training_self

import android.Manifest
import android.app.AlertDialog
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pelnenix.cpr_training_self.activity.LogoActivity
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.activity.ScanActivity
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.fragment.TrainerBannerPopup
import pelnenix.cpr_training_self.fragment.TrainerFragment
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.service.MyFirebaseInstanceIDService
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Status
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer
import pelnenix.credo_edu.socket.SocketCallback
import pelnenix.credo_edu.socket.SocketDataType
import pelnenix.credo_edu.socket.SocketMaster
import pelnenix.credo_edu.socket.UploadType
import pelnenix.start.Host
import stubs.band.Band
import stubs.server.SocketServer
import java.io.File

/**
 * J14 the trainer page and J15 a live session, through the student's screens. The trainer's side
 * has no screen here: it is driven through the edu code (Trainer, Channel, SocketMaster) as the
 * trainer's app calls it, with a second device's SocketMaster in the same process.
 */
@RunWith(RobolectricTestRunner::class)
class TrainerTest {
    companion object {
        val app get() = RuntimeEnvironment.getApplication()

        /**
         * Lets time pass until [done] holds: a screen's pending frame holds back what other threads
         * hand to the main looper until its clock moves on.
         */
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Host.advance(20)
            }
        }

        /** Waits for the one answer that [call] hands to its callback. */
        fun <T> await(call: ((T) -> Unit) -> Unit): T {
            val out = mutableListOf<T>()
            call { out += it }
            until { out.isNotEmpty() }
            return out.single()
        }

        fun <T> ok(call: (ResAsyncCallback<T>) -> Unit): T = await { done ->
            call(object : ResAsyncCallback<T> {
                override fun OK(result: T) = done(result)
                override fun Fail(errStr: String) = throw AssertionError(errStr)
            })
        }

        /** A user signed up, and so signed in, as the account screens leave one. */
        fun user(name: String): ETUser = ok {
            ETUser.signUp(ETUser().apply { this.name = name; mail = "$name${System.nanoTime()}@test.example"; password = "secret1" }, app, it)
        }

        /** A trainer as the trainer's app makes one: uploaded, activated, a session scheduled in an hour. */
        fun trainer(user: ETUser = user("Tom")): Trainer {
            val tr = ok<Trainer> { Trainer(user).upload(app, it) }
            assertNull(await<String?> { tr.activate(app, it) })
            assertNull(await<String?> { tr.schedule(app, System.currentTimeMillis() + 3_600_000, "Bring a towel", it) })
            return tr
        }

        fun rows(name: String, key: String, value: String): List<JSONObject> =
                JSONArray(ApiData.sendPacket(name, PostAction.Find, null, JSONObject().put(key, value), null).data!!)
                        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    private lateinit var main: MainActivity
    private lateinit var me: ETUser

    @Before
    fun setUp() {
        Host.start()
        // The token that onTokenRefresh keeps on a device; here no Google Play services issue one.
        MyFirebaseInstanceIDService.token = "device-token"
        SocketServer.start()
    }

    private fun list() = main.supportFragmentManager.fragments.filterIsInstance<TrainerFragment>().single().view!!
            .findViewById<RecyclerView>(R.id.recyclerView)
    private fun texts() = AppStartTest.texts(list())
    private fun settle() = Host.advance(300)

    /** The row of the trainer page that shows [text]. */
    private fun row(text: String): View {
        settle()
        val rv = list()
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { AppStartTest.texts(it).contains(text) }
    }

    /** The signed-in student's app on the trainer page; [first] runs before the page is opened. */
    private fun trainerPage(first: () -> Unit = {}): MainActivity {
        me = user("Ann")
        Bus.getSharedBus(app).user = me
        // the app as the launcher starts it, past its notice
        val logo = Robolectric.buildActivity(LogoActivity::class.java).setup().get()
        Host.idle()
        ShadowDialog.getLatestDialog().cancel()
        Host.idle()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(logo).nextStartedActivity).setup().get()
        first()
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        until { rows("Student", "uid", me.objectId!!).isNotEmpty() }
        settle()
        return main
    }

    private fun yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun trainerPageFollowsSearchedTrainerReservesAndCancels() {
        val tom = trainer()
        trainerPage()
        assertTrue(texts().toString(), texts().contains(app.getString(R.string.no_tr_foll)))

        // search by the code's first letters, follow, unfollow and follow again
        list().findViewById<EditText>(R.id.codeInput).requestFocus()
        settle()
        list().findViewById<EditText>(R.id.codeInput).setText(tom.code!!.take(2))
        settle()
        list().findViewById<EditText>(R.id.codeInput).setText(tom.code!!.take(4))
        Host.advance(600)
        // scheduled in an hour: not shown as past
        assertNotEquals(Color.parseColor("#FF4081"), row("Tom").findViewById<TextView>(R.id.explainLabel).currentTextColor)
        val follow = row("Tom").findViewById<TextView>(R.id.followBtn)
        follow.performClick()
        until { follow.text == app.getString(R.string.unfolw) }
        fun followers() = rows("Trainer", "objectId", tom.objectId!!).single().getJSONArray("studentsIds").toString()
        assertEquals("[\"${me.objectId}\"]", followers())
        follow.performClick()
        until { follow.text == app.getString(R.string.follow) }
        assertEquals("[]", followers())
        follow.performClick()
        until { follow.text == app.getString(R.string.unfolw) }
        list().findViewById<View>(R.id.closeBtn).performClick()
        settle()
        assertTrue(texts().contains(app.getString(R.string.follw_trs)))

        // reserve the scheduled session, then cancel it from the board
        row("Tom").findViewById<View>(R.id.trNameLabel).performClick()
        yes()
        until { rows("Student", "uid", me.objectId!!).single().optString("channelCode") == tom.code }
        settle()
        assertTrue(texts().contains(app.getString(R.string.upcomming_session)))
        // under a day away: a clock of the time left
        val left = row(app.getString(R.string.upcomming_session)).findViewById<TextView>(R.id.timeRemainLabel).text
        assertTrue(left.toString(), Regex("\\d\\d:\\d\\d").matches(left))
        row(app.getString(R.string.upcomming_session)).findViewById<View>(R.id.gradientRefBack).performClick()
        yes()
        until { rows("Student", "uid", me.objectId!!).single().optString("channelCode") == "" }
        settle()
        assertTrue(!texts().contains(app.getString(R.string.upcomming_session)))
    }

    /** The student's band, connected from the Perform page through the scan screen. */
    private fun bandConnected(band: Band): Band {
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        Host.idle()
        main.findViewById<View>(R.id.fabBtnLeft).performClick()
        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Host.advance(300)
        val found = scan.findViewById<ListView>(R.id.scanlist)
        until { found.adapter.count > 0 }
        found.performItemClick(found.adapter.getView(0, null, found), 0, 0)
        Host.advance(2500)
        assertTrue(band.connected)
        return band
    }

    /** The trainer's app: its open channel entered through SocketMaster, keeping what students upload. */
    private fun masterIn(tom: ETUser, tr: Trainer, uploads: MutableList<JSONObject>): SocketMaster {
        ok<Channel> { Channel.openChannel(tr, Setting.getSharedSetting(app), it) }
        val master = SocketMaster(app, object : SocketCallback {
            override fun upload(dat: JSONObject) { uploads += dat }
        })
        assertNull(await<String?> { master.load(tom, it) })
        master.enterSocket()
        until { master.isEntered.value == true }
        return master
    }

    private fun banner(): TrainerBannerPopup {
        main.findViewById<View>(R.id.trainerProfleImv).performClick()
        Host.idle()
        return main.supportFragmentManager.findFragmentByTag("openBannerTr") as TrainerBannerPopup
    }

    @Test
    fun liveSessionCarriesTrainersCommandsAndStudentsResults() {
        val tom = user("Tom")
        val tr = trainer(tom)
        val uploads = mutableListOf<JSONObject>()
        val master = masterIn(tom, tr, uploads)
        val band = Band(app).install()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        trainerPage { bandConnected(band) }
        val socket = Bus.getSharedBus(app).socket!!
        val setting = Setting.getSharedSetting(app)

        // follow and reserve as the page's rows do, refresh, and enter from the board
        val found = await<List<Trainer>?> { Trainer.findSimilar(tr.code!!, it) }!!.single()
        assertNull(await<String?> { socket.client.value!!.subScribe(app, found, it) })
        assertNull(await<String?> { socket.client.value!!.bookSession(found, it) })
        row(app.getString(R.string.follw_trs)).findViewById<View>(R.id.refreshBtn).performClick()
        until { texts().contains(app.getString(R.string.ongoing)) }
        row(app.getString(R.string.ongoing)).findViewById<View>(R.id.gradientRefBack).performClick()
        until { socket.isEntered.value == true && master.stds.value!!.any { it.uid == me.objectId } }
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // the trainer's commands
        fun command(call: ((String?) -> Unit) -> Unit) {
            assertNull(await(call))
            Host.advance(500)
        }
        command { master.send(SocketDataType.askDetail, true, null, it) }
        command { master.changeBpm(90.0, null, it) }
        command { master.changeScale(5f, 6.5f, null, it) }
        command { master.changeDuration(3.0, null, it) }
        assertEquals(90f, setting.bpmRef)
        assertEquals(50 to 65, band.range)
        assertEquals(3000L, setting.ex_duration)
        // a range outside 3.5..7 cm is not taken
        command { master.changeScale(3f, 6f, null, it) }
        assertEquals(5f to 6.5f, setting.minDepth to setting.maxDepth)
        command { master.send(SocketDataType.mes, "Push harder", null, it) }
        assertEquals("Push harder", shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.btxt).text.toString())

        // voice, played on the student's device
        val voice = ByteArray(300) { it.toByte() }
        val source = DataSource.toDataSource("data:audio/mp3;base64," + Base64.encodeToString(voice, Base64.DEFAULT))
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(10_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        assertNull(await<String?> { master.send(File(app.cacheDir, "voice.3gp").apply { writeBytes(voice) }, it) })
        until { players.any { it.dataSource == source && it.state == ShadowMediaPlayer.State.STARTED } }

        // practice: the student's counts, depth, bpm and mode reach the trainer
        command { master.changeMode(Status.practice, null, it) }
        Host.advance(3000)
        assertEquals(0xF3, band.received.last())
        fun uploaded(type: UploadType) = uploads.filter { it.getInt("type") == type.v }.map { it.get("dat") }
        assertEquals(Status.practice.v, uploaded(UploadType.modeChanged).last())
        val counts = uploaded(UploadType.count).last() as JSONArray
        assertEquals(main.findViewById<TextView>(R.id.totalCount).text.toString().toInt(), counts.getInt(1))
        assertTrue(counts.getInt(1) > 0)
        assertTrue(uploaded(UploadType.depth).any { (it as Number).toDouble() > 0 })
        assertTrue(uploaded(UploadType.bpm).any { (it as Number).toDouble() > 0 })
        // evaluation for the trainer's 3 s: the score reaches the trainer and the student's row
        command { master.changeMode(Status.evaluation, null, it) }
        Host.advance(4000)
        val score = main.findViewById<EditText>(R.id.scoreLabel).text.toString().toInt()
        assertEquals(score, uploaded(UploadType.score).last())
        until { rows("Student", "uid", me.objectId!!).single().optInt("score", -1) == score }

        // the student leaves from the banner, and the trainer sees it
        val exit = banner().view!!.findViewById<Button>(R.id.exitBtn)
        assertEquals(app.getString(R.string.exit_this_session), exit.text.toString())
        exit.performClick()
        yes()
        until { master.stds.value!!.isEmpty() }
        settle()
        assertEquals(0, rows("Channel", "inviteCode", tr.code!!).single().getJSONArray("students").length())
        // enters again from the board
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        settle()
        row(app.getString(R.string.ongoing)).findViewById<View>(R.id.gradientRefBack).performClick()
        until { socket.isEntered.value == true && master.stds.value!!.size == 1 }
        // the trainer's app drops out and comes back; the student reconnects from the banner
        val button = banner().view!!.findViewById<Button>(R.id.exitBtn)
        val session = master.stds.value!!.single().sessionId
        master.disconnectSocket()
        until { button.text.toString() == app.getString(R.string.reconnect) }
        master.enterSocket()
        until { master.isEntered.value == true }
        button.performClick()
        until { socket.isEntered.value == true && (master.stds.value!!.singleOrNull()?.sessionId ?: session) != session }
        // the trainer reads the students' rows
        val before = master.stds.value!!.single()
        master.loadStudents()
        until { master.stds.value!!.single() !== before }
        assertEquals(rows("Student", "uid", me.objectId!!).single().getInt("score"), master.stds.value!!.single().score)

        // the trainer closes the session
        master.closeSocket()
        until { main.findViewById<View>(R.id.profileImvBack).visibility == View.GONE }
        until { rows("Channel", "inviteCode", tr.code!!).isEmpty() }
    }

    @Test
    fun trainerCallsMakeChangeAndReadTheirRows() {
        val tom = user("Tom")
        val tr = trainer(tom)
        fun row() = rows("Trainer", "objectId", tr.objectId!!).single()
        assertEquals(6, tr.code!!.length)
        assertEquals(tr.code, row().getString("code"))
        assertEquals(tr.activated, row().getDouble("activated"), 0.001)
        assertEquals(tr.scheduled, row().getDouble("scheduled"), 0.001)
        assertEquals("Bring a towel", row().getString("notice"))

        // students followed on the server are read back
        ApiData.update("Trainer", JSONObject().put("objectId", tr.objectId), JSONObject().put("studentsIds", JSONArray().put("s1")))
        assertNull(await<String?> { done -> tr.reloadStudents(app) { done(it); null } })
        assertEquals(listOf("s1"), tr.studentsIds)
        // loaded by the user's id, and cached
        Trainer.writeCache(app, null)
        assertEquals(tr.objectId, await<Trainer?> { Trainer.load(tom.objectId!!, app, it) }!!.objectId)
        assertEquals(tr.code, Trainer.loadCache(app)!!.code)

        // the channel is made once and found again
        val channel = ok<Channel> { Channel.openChannel(tr, Setting.getSharedSetting(app), it) }
        assertEquals(tr.code, channel.inviteCode)
        assertEquals(channel.objectId, ok<Channel> { Channel.openChannel(tr, Setting.getSharedSetting(app), it) }.objectId)
        // a new name reaches the trainer's channel too
        assertNull(await<String?> { tr.chnage(app, "Tommy", it) })
        assertEquals("Tommy", row().getString("tnm"))
        assertEquals("Tommy", rows("Channel", "objectId", channel.objectId!!).single().getString("masterName"))
        // cancelled
        assertNull(await<String?> { tr.cancel(app, it) })
        assertEquals(0.0, row().getDouble("scheduled"), 0.0)
        assertEquals(0.0, tr.scheduled, 0.0)
    }

    @Test
    fun callsBeforeTheirStepAreRefused() {
        val tom = user("Tom")
        val tr = ok<Trainer> { Trainer(tom).upload(app, it) }
        val notReady = app.getString(R.string.session_not_ready_err_mes)
        assertEquals(notReady, await<String?> { tr.schedule(app, System.currentTimeMillis(), "", it) })
        assertEquals(notReady, await<String?> { done -> tr.reloadStudents(app) { done(it); null } })
        val master = SocketMaster(app, object : SocketCallback {})
        assertEquals("Trainer is not activated..", await<String?> { master.create(tr, Setting.getSharedSetting(app), it) })
        assertEquals("Not active", await<String?> { master.load(tom, it) })
        // activated and with a channel, but the room not entered yet
        assertNull(await<String?> { tr.activate(app, it) })
        assertNull(await<String?> { master.create(tr, Setting.getSharedSetting(app), it) })
        assertEquals("Not ready...", await<String?> { master.changeBpm(90.0, null, it) })
        assertEquals("Not ready..", await<String?> { master.changeMode(Status.practice, null, it) })
    }

    @Test
    fun callsWithoutNetworkFailAndAFailedFollowIsNotKept() {
        val tr = trainer()
        val student = Student(user("Ann")).apply { objectId = "s1" }
        HomeTest.networkDown {
            assertEquals("Network is not available..", await<String?> { tr.activate(app, it) })
            assertEquals("Network is not available..", await<String?> { student.subScribe(app, tr, it) })
        }
        assertNull(await<String?> { student.subScribe(app, tr, it) })
        assertEquals("[\"${student.uid}\"]", rows("Trainer", "objectId", tr.objectId!!).single().getJSONArray("studentsIds").toString())
    }
}
