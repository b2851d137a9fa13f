package pelnenix.start

import android.app.Activity
import android.support.v4.view.ViewPager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.LogoActivity
import pelnenix.cpr_training_self.activity.MainActivity
import org.robolectric.RuntimeEnvironment
import stubs.band.Band
import stubs.server.DataServer
import stubs.server.PushServer
import stubs.server.S3Server
import stubs.server.SocketServer
import java.io.File

/**
 * The start: runs the app as Android would, under Robolectric (its host here), with the stand-ins
 * of stubs/ (the servers on this machine, the band in reach): the application,
 * the launcher activity with its notice, then MainActivity and its five pages, saving a PNG of
 * each screen to the folder `shots` (default target/screens). With `screen` set to an activity's
 * class name it opens that screen instead.
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=...] [-Dshots=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val shots = File(System.getProperty("shots") ?: "target/screens")

    @Test
    fun start() {
        Host.start()
        DataServer.start()
        PushServer.start()
        SocketServer.start()
        S3Server.start()
        Band(RuntimeEnvironment.getApplication()).install()
        System.getProperty("screen")?.let {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(it) as Class<Activity>).setup().get()
            Host.idle()
            Host.shoot(activity, File(shots, "${activity.javaClass.simpleName}.png"))
            return
        }
        val logo = Robolectric.buildActivity(LogoActivity::class.java).setup().get()
        Host.idle()
        Host.shoot(logo, File(shots, "1-logo.png"))
        val notice = ShadowDialog.getLatestDialog()
        Host.shoot(notice, File(shots, "2-notice.png"))
        // The user closes the notice; the launcher moves on to MainActivity.
        notice.cancel()
        Host.idle()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(logo).nextStartedActivity).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            Host.idle()
            Host.shoot(main, File(shots, "${page + 3}-${pager.adapter!!.getPageTitle(page)}.png"))
        }
    }
}
