/*
 * Drives the Settings page of MainActivity under Robolectric, row by row, and checks what each row
 * changes on the server, in shared preferences and in Setting. openSettings must run first,
 * because it sets main and list, which row, label and tapRow all read. row scrolls a row into view
 * and lets the looper run so that its view holder exists; label and tapRow then work on that view.
 * Screens that a row starts are checked through startedFromMain, and dialogs that a row opens are
 * answered through submit.
 */
package pelnenix.cpr_training_self

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import pelnenix.cpr_training_self.AccountTest.Companion.app
import pelnenix.cpr_training_self.AccountTest.Companion.fresh
import pelnenix.cpr_training_self.AccountTest.Companion.later
import pelnenix.cpr_training_self.AccountTest.Companion.newMail
import pelnenix.cpr_training_self.AccountTest.Companion.serverUsers
import pelnenix.cpr_training_self.AccountTest.Companion.signIn
import pelnenix.cpr_training_self.AccountTest.Companion.signedUp
import pelnenix.cpr_training_self.AccountTest.Companion.tap
import pelnenix.cpr_training_self.AccountTest.Companion.type
import pelnenix.cpr_training_self.activity.AuthSignInActivity
import pelnenix.cpr_training_self.activity.AuthVerifActivity
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.activity.OpenSourceActivity
import pelnenix.cpr_training_self.activity.SetInputActivity
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.fragment.SetAdaptor
import pelnenix.cpr_training_self.fragment.SetItemType
import pelnenix.cpr_training_self.fragment.SettingFragment
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.credo_edu.model.NotStt
import pelnenix.start.Host

/** J6: the rows of the Settings page (SettingFragment, SetAdaptor). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Kept as the controller rather than the activity, so a test can pause and resume MainActivity
     * to make the page bind its labels again.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var list: RecyclerView

    @Before
    fun setUp() = fresh()

    private fun openSettings() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<ViewPager>(R.id.viewPager).currentItem = 4
        Host.idle()
        // The first and view!! calls fail the test if no SettingFragment with a view is attached
        // once the pager has idled on page 4.
        list = main.get().supportFragmentManager.fragments.first { it is SettingFragment }.view!!.findViewById(R.id.recyclerView)
    }

    private fun row(type: SetItemType): View {
        // getIndex gives the row's position in SetAdaptor, and !! turns a row the adaptor lacks
        // into a failure.
        val at = (list.adapter as SetAdaptor).getIndex(type)!!
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the row is scrolled to and the looper idled before it is read.
        list.scrollToPosition(at)
        Host.idle()
        return list.findViewHolderForAdapterPosition(at)!!.itemView
    }

    private fun label(type: SetItemType, id: Int = R.id.valueLabel) = row(type).findViewById<TextView>(id).text.toString()

    private fun tapRow(type: SetItemType) = row(type).performClick()

    /** The screen that a row started for a result, marked as opened from main. */
    private fun startedFromMain(screen: Class<*>): Intent = shadowOf(main.get()).nextStartedActivityForResult.intent.also {
        assertEquals(screen.name, it.component!!.className)
        assertTrue(it.getBooleanExtra(Extra.ext0.str, false))
    }

    /** Answers the latest dialog: picks the wheel's option [option], if it has a wheel, and submits. */
    private fun submit(option: Int = 0) {
        // Only the latest dialog is answered, so a row that opens several dialogs one after
        // another needs one submit per dialog, in order.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as? NumberPicker)?.value = option
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    @Test
    fun signedInRowsEditNameOpenVerificationStoreTogglesAndDeleteAccount() {
        val mail = newMail()
        val bus = Bus.getSharedBus(app)
        val user = signedUp(mail)
        bus.user = user
        // Waits until NotStt has loaded for this user, so the alert rows read and write this
        // user's stored toggles.
        Host.waitFor { NotStt.instance?.userId == user.objectId }
        openSettings()

        row(SetItemType.PictureInfo).findViewById<View>(R.id.nameEditBtn).performClick()
        val input = Robolectric.buildActivity(SetInputActivity::class.java,
                shadowOf(main.get()).nextStartedActivityForResult.intent).setup().get()
        input.tap(R.id.txtClearBtn)
        // Once the name is cleared, Save is disabled.
        assertFalse(input.findViewById<View>(R.id.saveBtn).isEnabled)
        input.type(R.id.txtInput, "Zoe")
        input.tap(R.id.saveBtn)
        // Save opens a confirmation dialog, and submit accepts it; the name then reaches both the
        // server and the ET_USER preferences.
        submit()
        Host.waitFor { input.isFinishing }
        assertEquals("Zoe", serverUsers(mail).single().name)
        assertEquals("Zoe", app.getSharedPreferences("ET_USER", 0).getString("name", null))
        // Pausing and resuming is what makes the page show the new name.
        main.pause().resume()
        assertEquals("Zoe", label(SetItemType.PictureInfo, R.id.userNameLabel))

        tapRow(SetItemType.Mail)
        startedFromMain(AuthVerifActivity::class.java)

        // One tap on each alert row turns it off, and both the label and the stored allowingMap
        // entry under its key must then read off.
        for ((type, key) in listOf(SetItemType.sessionCreateAlert to "inviteMess", SetItemType.sessionStartAlert to "timeToPractice")) {
            tapRow(type)
            Host.waitFor { label(type) == app.getString(R.string.off) }
            val stored = ApiData.find<NotStt>(JSONObject().put("userId", user.objectId), null).data!!
            assertEquals(false, stored.single().allowingMap!![key])
        }

        tapRow(SetItemType.Delete)
        submit()
        Host.waitFor { serverUsers(mail).isEmpty() }
        // After deletion, the Logout row falls back to the sign-in label.
        later(1500)
        assertEquals(app.getString(R.string.cl_sinin), label(SetItemType.Logout, R.id.keyLabel))
    }

    @Test
    fun signInRowReturnsToSettingsSignedInThenLogoutSignsOut() {
        val mail = newMail()
        // The signed-up user is not set on the Bus here, and the Logout row must read as sign-in.
        signedUp(mail)
        openSettings()
        assertEquals(app.getString(R.string.cl_sinin), label(SetItemType.Logout, R.id.keyLabel))
        tapRow(SetItemType.Logout)
        // The sign-in screen is built from the intent the row started, and it signs in with the
        // same mail and password.
        val signIn = signIn(mail, "secret1", startedFromMain(AuthSignInActivity::class.java))
        later(1000)
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        main.pause().resume()
        assertEquals(app.getString(R.string.sout), label(SetItemType.Logout, R.id.keyLabel))
        assertEquals(mail, label(SetItemType.Mail))

        tapRow(SetItemType.Logout)
        // Signing out asks for confirmation, and afterwards the stored password is gone.
        submit()
        later(500)
        assertEquals(app.getString(R.string.cl_sinin), label(SetItemType.Logout, R.id.keyLabel))
        assertNull(app.getSharedPreferences("ET_USER", 0).getString("password", null))
    }

    @Test
    fun pickersStoreRangeBpmAndDurationAndOpenSourceListsLibraries() {
        openSettings()
        tapRow(SetItemType.DepthRange)
        // The depth range takes two dialogs in a row: option 2 in the first and option 1 in the
        // second leave a stored range of 4.5 to 5.5.
        submit(2)
        submit(1)
        tapRow(SetItemType.Bpm)
        // Option 2 of the bpm wheel stores 120, and option 1 of the duration wheel stores 60000
        // ms, shown as 1 m.
        submit(2)
        tapRow(SetItemType.Duration)
        submit(1)
        val stored = Setting(app)
        assertEquals(listOf(4.5f, 5.5f, 120f), listOf(stored.minDepth, stored.maxDepth, stored.bpmRef))
        assertEquals(60_000L, stored.ex_duration)
        assertEquals(stored.rangeString, label(SetItemType.DepthRange))
        assertEquals("120" + app.getString(R.string.p_per_m), label(SetItemType.Bpm))
        assertEquals("1 m", label(SetItemType.Duration))

        tapRow(SetItemType.OpenSource)
        // OpenSourceActivity is built from the plain intent the row started, not from one started
        // for a result.
        val licences = Robolectric.buildActivity(OpenSourceActivity::class.java,
                shadowOf(main.get()).nextStartedActivity).setup().get().findViewById<ListView>(R.id.sourceList)
        assertEquals(19, licences.adapter.count)
        assertEquals("RxKotlin", licences.adapter.getView(0, null, licences).findViewById<TextView>(R.id.tlt).text)
    }
}
