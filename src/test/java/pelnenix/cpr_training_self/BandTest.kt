/*
 * Robolectric journeys through MainActivity and ScanActivity against stubs.band.Band, which setUp
 * installs fresh for every test. The stub records each byte it receives, along with its name,
 * range, connection and power. connected() is the shared path: it grants location permission,
 * opens the Perform page, starts the scan screen from its button and clicks the first device
 * found, leaving the shared Bus band UNDER_READY. From there the tests run practice and evaluation
 * sessions, save or discard a score, use the band menu and notification icon, push a new depth
 * range and turn Bluetooth off. Each test checks both the screens and the bytes the band got.
 */
package pelnenix.cpr_training_self

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.activity.ScanActivity
import pelnenix.cpr_training_self.ble.Status
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.utils.PermissionManager
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.start.Host
import stubs.band.Band

/** J8–J11: scanning and connecting the band, practice, evaluation and the band's controls. */
@RunWith(RobolectricTestRunner::class)
class BandTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var band: Band
    /**
     * lateinit: set by connected() or by the test itself, and view() and text() read it, so
     * calling them first throws.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        Host.start()
        band = Band(app).install()
    }

    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** MainActivity on the Perform page, connected through its Scan button and the scan screen. */
    private fun connected(): ScanActivity {
        // Granting the permission up front keeps the scan from opening the permission screen that
        // the first test goes through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view<ViewPager>(R.id.viewPager).currentItem = 1
        Host.idle()
        view<View>(R.id.fabBtnLeft).performClick()
        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The scan list is read after 300 ms; the stub band is expected as its first row.
        Host.advance(300)
        val list = scan.findViewById<ListView>(R.id.scanlist)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // 2500 ms gives the connection time to reach UNDER_READY, the state the other tests start
        // from.
        Host.advance(2500)
        assertEquals(Status.UNDER_READY, Bus.getSharedBus(app).band!!.status)
        return scan
    }

    @Test
    fun scanPromptsForPermissionThenConnectsAndShowsTheBand() {
        // Bluetooth is off as the app starts (no scanning while off), and on by the time the user scans
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With scanning-always-available off, a disabled adapter cannot scan at all.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        shadowOf(adapter).setEnabled(false)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(adapter).setEnabled(true)
        view<View>(R.id.devBtn).performClick()
        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("--%", scan.findViewById<TextView>(R.id.battpercentLabel).text.toString())
        // Tapping the scan layer without the location permission starts PermissionManager, which
        // is built from that intent and then granted.
        scan.findViewById<FrameLayout>(R.id.scanLayer).performClick()
        Host.advance(250)
        val ask = Robolectric.buildActivity(PermissionManager::class.java, shadowOf(scan).nextStartedActivity).setup().get()
        Host.advance(100)
        Host.answerPermissions(ask, true)
        Host.advance(250)
        val list = scan.findViewById<ListView>(R.id.scanlist)
        val row = list.adapter.getView(0, null, list)
        // The first row shows the stub's advertised name and its MAC address.
        assertEquals(listOf(Band.NAME, band.mac), listOf(R.id.devnmLabel, R.id.macaddLabel).map { row.findViewById<TextView>(it).text.toString() })
        list.performItemClick(row, 0, 0)
        Host.advance(2500)
        assertEquals("Mac address: ${band.mac}", scan.findViewById<TextView>(R.id.devIdLabel).text.toString())
        assertEquals(scan.getString(R.string.connected), scan.findViewById<TextView>(R.id.devStatusLabel).text.toString())
        assertEquals("66%", scan.findViewById<TextView>(R.id.battpercentLabel).text.toString())
        // a full battery fills the bar
        NotManager.sendNotification(app, NotKey.battChanged, 100f)
        Host.idle()
        assertEquals("100%", scan.findViewById<TextView>(R.id.battpercentLabel).text.toString())
        val bar = scan.findViewById<View>(R.id.batPercentView)
        (bar.parent as View).run { measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 8); layout(0, 0, 1000, 8) }
        // Measured at 1000 px inside its parent, a 100% bar must fill all but 10 px.
        assertTrue(bar.width >= 990)

        // disconnect from the Perform page, then reconnect the stored band from the scan screen
        view<ViewPager>(R.id.viewPager).currentItem = 1
        Host.idle()
        // With the band connected, the same button now disconnects instead of scanning.
        view<View>(R.id.fabBtnLeft).performClick()
        Host.advance(300)
        assertFalse(band.connected)
        assertEquals(scan.getString(R.string.disconnected), scan.findViewById<TextView>(R.id.devStatusLabel).text.toString())
        // a reconnection that fails lets its connection go
        band.failNext = true
        scan.findViewById<View>(R.id.devActionContainer).performClick()
        Host.advance(500)
        // The failed attempt's GATT, the last one opened on the stub device, must be closed, and
        // the status stays disconnected.
        assertTrue(shadowOf(shadowOf(band.device).bluetoothGatts.last()).isClosed)
        assertEquals(scan.getString(R.string.disconnected), scan.findViewById<TextView>(R.id.devStatusLabel).text.toString())
        scan.findViewById<View>(R.id.devActionContainer).performClick()
        Host.advance(2500)
        // The second attempt succeeds, and MainActivity's status follows to ready.
        assertTrue(band.connected)
        assertEquals(main.getString(R.string.ready), text(R.id.mainStatusLabel))
    }

    @Test
    fun practiceShowsLiveFeedbackAndBeats() {
        connected()
        var beeps = 0
        // Every MediaPlayer the app creates counts as one beep.
        ShadowMediaPlayer.setCreateListener { _, _ -> beeps++ }
        view<View>(R.id.fabBtnUp1).performClick()
        val start = System.currentTimeMillis()
        val depthImages = mutableSetOf<Int>()
        val arcTurns = mutableSetOf<Int>()
        // 30 steps of 200 ms, about 6 s, sampling the depth image resource and the arc rotation
        // after each step.
        repeat(30) {
            Host.advance(200)
            depthImages += shadowOf(view<ImageView>(R.id.depth_back).drawable).createdFromResId
            arcTurns += view<View>(R.id.decoview).rotation.toInt()
        }
        val elapsed = System.currentTimeMillis() - start
        // After practice starts, the last byte the band received is 0xF3.
        assertEquals(0xF3, band.received.last())
        assertEquals(main.getString(R.string.practice), text(R.id.mainStatusLabel))
        // a compression and a beep each Band.PERIOD (the reference 110/min)
        val total = text(R.id.totalCount).toInt()
        // Up to two compressions may be missing at the edges of the window, and none may go beyond
        // elapsed / PERIOD.
        assertTrue("$total in $elapsed ms", total in elapsed / Band.PERIOD - 2..elapsed / Band.PERIOD)
        assertTrue("$beeps in $elapsed ms", beeps in elapsed / Band.PERIOD - 2..elapsed / Band.PERIOD + 1)
        // of the cycled depths 52 55 41 58 63 50 56 47 (mm), 41 and 63 fall outside 4.5..6 cm
        assertEquals(total - (total + 5) / 8 - (total + 3) / 8, text(R.id.properCount).toInt())
        // Both the normal and the alert depth image must have been shown, and no other.
        assertEquals(setOf(R.mipmap.dptnormal, R.mipmap.dptalert), depthImages)
        assertTrue(view<SeekBar>(R.id.bpmSeek).progress in 95..125)
        // The part of the time label after the colon must match the whole seconds elapsed, within
        // 2 s.
        assertTrue(text(R.id.timeLabel).substringAfter(":").toLong() in elapsed / 1000 - 2..elapsed / 1000)
        // the angle arc turns to the upright section (-18) and back to a leaning one (-108)
        assertTrue(arcTurns.containsAll(listOf(-18, -108)))
        // the link's signal strength is read every 5 s while connected
        assertTrue(band.rssiReads > 0)
    }

    @Test
    fun evaluationEndsAfterItsDurationAndSavesTheScore() {
        // a fresh install where the data rows' helper opens the shared database file first
        DataRowHelper.load(app, 0)
        connected()
        // A 4 s evaluation: still running at 3 s, and over by 5 s.
        Setting.getSharedSetting(app).ex_duration = 4000
        view<View>(R.id.fabBtnUp2).performClick()
        Host.advance(3000)
        assertEquals(main.getString(R.string.evaluation), text(R.id.mainStatusLabel).substringBefore(" -"))
        Host.advance(2000)
        assertEquals(main.getString(R.string.ready), text(R.id.mainStatusLabel))
        // mainLayer is visible once the evaluation ends and hidden again after saving or
        // discarding.
        assertEquals(View.VISIBLE, view<View>(R.id.mainLayer).visibility)
        // The score shown must match the one held in the Bus's saving_dataQue.
        val score = Bus.getSharedBus(app).saving_dataQue!!.scores!!
        assertEquals(score.measured_ex_score.toString(), view<EditText>(R.id.scoreLabel).text.toString())
        view<EditText>(R.id.reportNmInput).setText("first try")
        view<View>(R.id.savingBtn).performClick()
        Host.advance(300)
        // The saved row is polled for rather than checked once, until the highest-score query
        // counts one.
        Host.waitFor { InfoLoadHelper.getHighest(app).count == 1 }
        assertEquals(View.GONE, view<View>(R.id.mainLayer).visibility)
        val saved = InfoLoadHelper.getHighest(app).info!!
        assertEquals("first try", saved.renm)
        // The stored highest record must hold the typed report name and the measured score.
        assertEquals(score.measured_ex_score, saved.f_ex)
    }

    @Test
    fun discardingTheScoreAsksFirst() {
        connected()
        Setting.getSharedSetting(app).ex_duration = 2000
        view<View>(R.id.fabBtnUp2).performClick()
        // 3.5 s lets the 2 s evaluation end before the close button is pressed.
        Host.advance(3500)
        view<View>(R.id.closeBtn).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // Answering no keeps the panel; a later yes hides it and stores nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertEquals(View.VISIBLE, view<View>(R.id.mainLayer).visibility)
        view<View>(R.id.closeBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(View.GONE, view<View>(R.id.mainLayer).visibility)
        assertEquals(0, InfoLoadHelper.getHighest(app).count)
    }

    /** Picks an item of the band menu (a Droppy popup in the activity's window) by its label. */
    private fun bandMenu(label: Int) {
        view<View>(R.id.setBtn).performClick()
        // Searches the whole decor view, depth first, for a TextView whose text equals the label.
        fun find(v: View): View? = if (v is TextView && v.text == main.getString(label)) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        var item = find(main.window.decorView)!!
        // The label's TextView may not take clicks itself, so its nearest clickable ancestor is
        // clicked.
        while (!item.isClickable) item = item.parent as View
        item.performClick()
        Host.idle()
    }

    @Test
    fun bandControlsCallRenameResetAndPowerOff() {
        connected()
        view<View>(R.id.notIcon).performClick()
        Host.advance(100)
        // The notification icon sends the byte 0xF2.
        assertEquals(0xF2, band.received.last())

        bandMenu(R.string.rename_band_tlt)
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        rename.findViewById<EditText>(R.id.reInput).setText("CPR-Anna")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        Host.advance(2000)
        assertEquals("CPR-Anna", band.name)
        // A rename is sent as 0xF6 followed by the new name padded to 18 character codes, 19 bytes
        // in all, the same padding setSendBuf uses.
        assertEquals(listOf(0xF6) + "CPR-Anna".padEnd(18).map { it.code }, band.received.takeLast(19))
        assertEquals("CPR-Anna", text(R.id.bandNameLabel))
        // The new name shows on the page and in the shared Bus band.
        assertEquals("CPR-Anna", Bus.getSharedBus(app).band!!.name)

        bandMenu(R.string.reset_band_tlt)
        Host.advance(500)
        // Reset sends 0xF7, brings the label back to the stub's default name and drops the
        // connection.
        assertEquals(0xF7, band.received.last())
        assertEquals(Band.NAME, text(R.id.bandNameLabel))
        assertFalse(band.connected)

        view<View>(R.id.fabBtnUp1).performClick()
        Host.advance(2500)
        bandMenu(R.string.turn_off_tlt)
        Host.advance(500)
        // Power off sends 0xFF and leaves the band neither powered nor connected.
        assertEquals(0xFF, band.received.last())
        assertFalse(band.poweredOn || band.connected)
    }

    @Test
    fun rangeGoesToTheBandOnceAndAgainWhenSettingsChangeIt() {
        connected()
        // On connecting, the band gets 0xF1 and then 0xF5, 45, 60, the default 4.5..6 cm range in
        // millimetres.
        assertEquals(listOf(0xF1, 0xF5, 45, 60), band.received)
        Setting.getSharedSetting(app).changeRange(5f, 6.5f)
        Host.advance(1000)
        // A settings change reaches the band within a second as 50 to 65.
        assertEquals(50 to 65, band.range)
        // a band that holds the current range is not sent it again on ready
        view<View>(R.id.fabBtnUp1).performClick()
        Host.advance(1000)
        view<View>(R.id.fabBtnUp1).performClick()
        Host.advance(1000)
        // drop(4) skips the connect bytes; after the new range only the two practice toggles 0xF3
        // and 0xF1 follow, with no range resent.
        assertEquals(listOf(0xF5, 50, 65, 0xF3, 0xF1), band.received.drop(4))
    }

    @Test
    fun bluetoothTurnedOffIsReportedAndDropsTheBand() {
        connected()
        // Sends the system broadcast for an adapter state change with the given state.
        fun power(state: Int) = app.sendBroadcast(android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, state))
        power(android.bluetooth.BluetoothAdapter.STATE_ON)
        Host.idle()
        // An ON broadcast shows no Bluetooth-off message; OFF shows it and leaves the band
        // disconnected.
        assertFalse(AppStartTest.texts(main.window.decorView).contains(main.getString(R.string.bt_off)))
        power(android.bluetooth.BluetoothAdapter.STATE_OFF)
        Host.idle()
        assertTrue(AppStartTest.texts(main.window.decorView).contains(main.getString(R.string.bt_off)))
        assertFalse(band.connected)
    }
}
