/*
 * Robolectric tests of the launch path and the test screen. startMain walks LogoActivity to
 * MainActivity. The logo screen must set up the image loader and show a notice. Only once that
 * notice is cancelled does it start MainActivity and finish, and that started intent then builds
 * MainActivity. The tests check the five pager pages, that rebuilt pages keep their child
 * fragments, and that a missing network shows the failure message; BandTest reuses texts.
 */
package pelnenix.cpr_training_self

import android.content.Context
import android.net.ConnectivityManager
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pelnenix.cpr_training_self.activity.LogoActivity
import pelnenix.cpr_training_self.activity.MainActivity
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.fragment.PerformanceFragment
import pelnenix.cpr_training_self.fragment.RecordFragment
import pelnenix.start.Host

/** J1 (start) and J19 (test screen). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Collects the text of every TextView under a view, depth first in child order; other leaf
     * views add nothing, so an empty list means no text was found.
     */
    companion object {
        /** The texts a view tree shows. */
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }

    private fun startMain(): MainActivity {
        val logo = Robolectric.buildActivity(LogoActivity::class.java).setup().get()
        assertTrue(ImageLoader.getInstance().isInited)
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        notice.cancel()
        // The next started activity is read only after Host.idle(), so any work the cancel queued
        // has had its turn.
        Host.idle()
        val next = shadowOf(logo).nextStartedActivity
        // component!! makes an implicit intent fail here rather than at the class name check.
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(logo.isFinishing)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    @Test
    fun launcherNoticeThenMainWithFivePages() {
        val main = startMain()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // Titles are read from the adapter in page order and compared with the five string
        // resources in that exact order.
        val titles = (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }
        assertEquals(listOf(R.string.home, R.string.performance, R.string.trainer, R.string.record, R.string.setting)
                .map { main.getString(it) }, titles)
        // Every page is selected in turn and its attached fragments are gathered; pager neighbours
        // come along too and the set drops repeats, so this checks that each fragment appears, not
        // which index shows it.
        val shown = titles.indices.flatMap { page ->
            pager.currentItem = page
            Host.idle()
            main.supportFragmentManager.fragments.filter { it.view?.parent != null }.map { it.javaClass.simpleName }
        }.toSet()
        assertEquals(setOf("HomeFragment", "PerformanceFragment", "TrainerFragment", "RecordFragment", "SettingFragment"), shown)
        assertTrue(main.getString(R.string.net_fail_mes) !in texts(main.window.decorView))
    }

    @Test
    fun pagesMadeAgainKeepTheirParts() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val pager = controller.get().findViewById<ViewPager>(R.id.viewPager)
        // The trainer page lies between performance and record in the title order, so with
        // ViewPager's default offscreen limit of one both neighbours have fragments for the loop
        // below.
        pager.currentItem = PageInfo.trainer.v
        Host.idle()
        // a page's view made again, as a pager that detaches its pages does
        val fm = controller.get().supportFragmentManager
        for (page in fm.fragments.filter { it is PerformanceFragment || it is RecordFragment }) {
            // Detaching and then attaching with commitNow tears down and rebuilds the fragment's
            // view while the fragment itself stays.
            fm.beginTransaction().detach(page).commitNow()
            fm.beginTransaction().attach(page).commitNow()
            Host.idle()
            // The child count must not grow on a rebuild: one child for the record page and two
            // for the performance page; a larger count means children are added again each time
            // the view is made.
            assertEquals(if (page is RecordFragment) 1 else 2, page.childFragmentManager.fragments.size)
        }
        // the activity made again from its saved state, its pages by the system
        controller.recreate()
        Host.idle()
        val shown = controller.get().supportFragmentManager.fragments.filter { it.view?.parent != null }.map { it.javaClass.simpleName }
        // containsAll lets other fragments be attached as well; the shown list is the failure
        // message.
        assertTrue(shown.toString(), shown.containsAll(listOf("PerformanceFragment", "TrainerFragment", "RecordFragment")))
    }

    @Test
    fun offlineStartShowsNetworkAlert() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The connectivity shadow must report no active network before startMain builds any
        // activity.
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = startMain()
        assertTrue(main.getString(R.string.net_fail_mes) in texts(main.window.decorView))
    }

    @Test
    fun testScreenOpensWithItsLayout() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content).childCount > 0)
        assertEquals(0, activity.values.value)
    }
}
