/*
 * Exercises the push path against stub data and push servers: a token handed to the instance-ID
 * service ends up on the user's NotStt row, changeSetting and sendPush decide which pushes reach
 * PushServer, and a received message becomes a system notification. setUp starts the stubs and
 * Host before each test. The stored and pushesTo helpers read back what the servers hold, and
 * Host.waitFor polls until asynchronous callbacks have landed. Every user id and token carries the
 * run suffix, so lookups by user or token match only this run's rows and pushes.
 */
package pelnenix.cpr_training_self

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.service.MyFireBaseMessagingService
import pelnenix.cpr_training_self.service.MyFirebaseInstanceIDService
import pelnenix.credo_edu.model.NotAllowingkey
import pelnenix.credo_edu.model.NotStt
import pelnenix.credo_edu.model.Student
import pelnenix.credo_edu.model.Trainer
import pelnenix.start.Host
import stubs.server.DataServer
import stubs.server.PushServer

/** J17: the push token, the settings honoured when sending, and a received message. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A nanosecond clock reading, appended to ids and tokens so that each run uses its own values.
     */
    private val run = System.nanoTime().toString()

    @Before
    fun setUp() {
        DataServer.start()
        PushServer.start()
        Host.start()
    }

    /** Firebase issues [token] to this device and tells the app, as Google Play services would. */
    private fun issueToken(token: String) {
        // Writes a JSON entry with the token, an app version and a timestamp under a key built
        // from the sender id in resources; commit writes synchronously, so the entry is in place
        // before the service below runs.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|${app.getString(R.string.gcm_defaultSenderId)}|*", JSONObject()
                        .put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString())
                .commit()
        // Creates the instance-ID service and starts it with the refresh action, so its
        // token-refresh handling runs and picks up the token just written.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1)
    }

    /**
     * Looks up the NotStt row for userId through ApiData and blocks in Host.waitFor until either
     * callback has run; returns the first match, or null when nothing matches or the call fails.
     */
    private fun stored(userId: String): NotStt? {
        var found: NotStt? = null
        var done = false
        ApiData.find<NotStt>(JSONObject().put("userId", userId), null, object : ResAsyncCallback<List<NotStt>> {
            override fun OK(result: List<NotStt>) { found = result.firstOrNull(); done = true }
            override fun Fail(errStr: String) { done = true }
        })
        Host.waitFor { done }
        return found
    }

    /**
     * Every push PushServer has recorded whose registration_ids contain token; the list keeps
     * growing during a test, so counts include earlier pushes to the same token.
     */
    private fun pushesTo(token: String) = PushServer.sent.filter { p -> p.getAsJsonArray("registration_ids").any { it.asString == token } }

    @Test
    fun aRefreshedTokenIsStoredWithTheUser() {
        // Set before the token arrives, so the refresh stores the token under this user.
        MyFirebaseInstanceIDService.userId = "user-$run"
        issueToken("token-$run")
        // NotStt.instance is filled asynchronously after the refresh.
        Host.waitFor { NotStt.instance != null }
        assertEquals("token-$run", NotStt.instance!!.token)
        assertEquals("token-$run", stored("user-$run")!!.token)
        // a second refresh updates the same row
        issueToken("token2-$run")
        Host.waitFor { NotStt.instance?.token == "token2-$run" }
        // The same objectId after the second token shows that the row was updated, not inserted
        // again.
        assertEquals(NotStt.instance!!.objectId, stored("user-$run")!!.objectId)
    }

    @Test
    fun aFollowIsPushedToTheTrainerOnlyWhileTheSettingAllowsIt() {
        MyFirebaseInstanceIDService.userId = "trainer-$run"
        issueToken("trainer-token-$run")
        Host.waitFor { NotStt.instance != null }
        var changed = false
        // Turns AD off for this user; the row is read back only after OK, where allowingMap holds
        // false under the key's key.
        NotStt.instance!!.changeSetting(NotAllowingkey.AD, false, object : ResAsyncCallback<Boolean> {
            override fun OK(result: Boolean) { changed = true }
            override fun Fail(errStr: String) {}
        })
        Host.waitFor { changed }
        assertEquals(false, stored("trainer-$run")!!.allowingMap!![NotAllowingkey.AD.key])
        // a follow is no ad: it is pushed with the ads turned off
        val trainer = Trainer().apply { tid = "trainer-$run"; objectId = "t-$run" }
        val student = Student().apply { uid = "student-$run"; unm = "Kim" }
        // Starts non-null so the wait can tell the callback's null, meaning finished without
        // error, apart from not yet called.
        var done: String? = "pending"
        student.subScribe(app, trainer) { done = it }
        // The push can land after the callback, so both are awaited.
        Host.waitFor { done == null && pushesTo("trainer-token-$run").isNotEmpty() }
        val push = pushesTo("trainer-token-$run").single()
        assertTrue(push.getAsJsonObject("notification").get("body").asString.startsWith("Kim "))

        // AD is off for this user, so this push must not reach the trainer's token.
        NotStt.sendPush(listOf("trainer-$run"), NotAllowingkey.AD, "t", "b", null)
        // a key the user never set is allowed
        NotStt.sendPush(listOf("trainer-$run", "nobody-$run"), NotAllowingkey.inviteMess, "t", "b", JSONObject().put("code", "c1"))
        // Two pushes in all: the follow and the inviteMess one; the sleep and idle give any late
        // AD push time to arrive before the exact count.
        Host.waitFor { pushesTo("trainer-token-$run").size == 2 }
        Thread.sleep(300)
        Host.idle()
        val last = pushesTo("trainer-token-$run")
        assertEquals(2, last.size)
        assertEquals("c1", last[1].getAsJsonObject("data").get("code").asString)
        // Only the trainer's token is addressed; the user with no stored row adds none.
        assertEquals(1, last[1].getAsJsonArray("registration_ids").size())
    }

    @Test
    fun aReceivedMessageShowsItsNotificationWhichOpensMain() {
        val service = Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get()
        // A message with no notification part shows nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "server") }))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // These bundle keys give the RemoteMessage a notification part with this title and body.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New session")
            putString("gcm.n.body", "Kim made a session")
        }))
        // The notification is read back by the id the service posts it under.
        val shown = shadowOf(manager).getNotification(2482)
        assertEquals("Kim made a session", shadowOf(shown).contentText)
        // Tapping it starts the intent saved in contentIntent, which targets MainActivity.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }
}
