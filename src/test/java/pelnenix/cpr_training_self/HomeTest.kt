/*
 * Robolectric tests of MainActivity's home page against the stubs.server.DataServer that setUp
 * starts, with the news cache singleton cleared first. The news slider is read through small
 * helpers. holds polls until the adapter has a given count, page picks the child the pager
 * actually shows, and swipePast drags past either end to load older or newer news. Other checks
 * cover the score cards, the info list and the links they open, the news cache read back while
 * networkDown makes the device look offline, and how saved evaluations reach the record page.
 */
package pelnenix.cpr_training_self

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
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
import pelnenix.cpr_training_self.activity.rcdFrag
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.data.CPR_RawData
import pelnenix.cpr_training_self.data.DataRowHelper
import pelnenix.cpr_training_self.data.InfoLoadHelper
import pelnenix.cpr_training_self.data.NewsCacheBase
import pelnenix.cpr_training_self.data.ScoreInfo
import pelnenix.cpr_training_self.fragment.HomeFragment
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.start.Host
import stubs.server.DataServer
import java.security.Permission
import java.time.Duration
import kotlin.concurrent.thread

/** J7: the home page. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        /**
         * Runs [block] with the network down as the app sees it: no active network, and no host
         * name resolves. Names resolve again after it.
         */
        fun networkDown(block: () -> Unit) {
            // Clearing the active network makes the app's connectivity check report offline.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
            // Java's host name lookups call checkConnect with port -1, so every lookup fails while
            // checks that carry a port pass; checkPermission is emptied so nothing else, including
            // removing this manager, is refused.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkConnect(host: String, port: Int) {
                    if (port == -1) throw SecurityException("offline")
                }
            })
            try {
                block()
            } finally {
                // Removing the manager in finally restores lookups even when block fails; the
                // active network stays cleared.
                System.setSecurityManager(null)
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.start()
        // Clears the cache singleton so this test does not reuse one from an earlier test.
        NewsCacheBase.destroyInstance()
        DataServer.start()
    }

    /**
     * Runs the main looper's tasks that fall due within ms of Robolectric's clock.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Throws if no HomeFragment is added or if it has no view yet.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.first { it is HomeFragment }.view!!

    /** The news slider of the home page, once it holds [count] news. */
    private fun slider(main: MainActivity, count: Int) = home(main).findViewById<ViewPager>(R.id.imvPager).also { holds(it, count) }

    /**
     * Each poll lets 20 ms of main-looper time pass before comparing the adapter's count, since
     * news arrive after the activity is built.
     */
    private fun holds(pager: ViewPager, count: Int) = Host.waitFor { advance(20); pager.adapter!!.count == count }

    /** The page that the slider shows at [i]. */
    private fun page(pager: ViewPager, i: Int): View {
        pager.setCurrentItem(i, false)
        advance(20)
        // ViewPager keeps neighbour pages as children in no fixed order, so the shown page is the
        // child whose left edge equals the scroll position.
        return (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.scrollX }
    }

    private fun title(pager: ViewPager, i: Int) = page(pager, i).findViewById<TextView>(R.id.nwTlt).text.toString()

    /** Drags the slider's first page to the right, or its last page to the left, and lets go. */
    private fun swipePast(pager: ViewPager, start: Boolean) {
        page(pager, if (start) 0 else pager.adapter!!.count - 1)
        val t = SystemClock.uptimeMillis()
        // A 200 px drag at a single timestamp, rightwards on the first page and leftwards on the
        // last, both past where the pager can scroll.
        val (from, to) = if (start) 100f to 300f else 300f to 100f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20f, 0))
        advance(500)
    }

    /**
     * Robolectric hands out each started intent once, so every call takes the next one; only a
     * view intent yields its data URI, and anything else gives null.
     */
    private fun opened(main: MainActivity): String? =
            shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Saves an evaluation as the app does when it ends one. */
    private fun record(name: String, score: Int, startTime: Long) = CPR_RawData(app).apply {
        this.startTime = startTime
        // A 60 s session with the given final score, stored both as a record row and as data rows.
        endTime = startTime + 60000
        scores = ScoreInfo(name).apply { final_ex_score = score }
        InfoLoadHelper.insert(app, "user", CPR_Band("AA:BB:CC:DD:EE:FF", "CPR-1"), this)
        DataRowHelper.insert(app, this)
    }

    @Test
    fun homePage() {
        val now = System.currentTimeMillis()
        // Latest scores 60 now and Best scores 90 a day earlier, so Best is the highest.
        record("Latest", 60, now)
        record("Best", 90, now - 86400000)
        // how long ago news were posted
        assertEquals("2 year(s) ago", Utz.getTimePast(now - 2 * 31_536_000_000L - 60_000))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = slider(main, 5)
        assertEquals("Hands-only CPR: push hard and fast in the centre of the chest", title(pager, 0))
        // The second page's image must be shown, and its click opens that news item's source link.
        page(pager, 1).findViewById<View>(R.id.imv).apply { assertTrue(isShown) }.performClick()
        assertEquals("https://news.example.org/cpr/2", opened(main))

        val cards = home(main).findViewById<RecyclerView>(R.id.recyclerView)
        fun card(i: Int): View {
            cards.scrollToPosition(i)
            advance(20)
            // A card has a holder only once scrolled into view, hence the scroll and idle first.
            return cards.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // Card 0 reads 2, and card 1 names the higher scoring record, Best.
        assertEquals(listOf("2", "Best"), (0..1).map { card(it).findViewById<TextView>(R.id.imvtv).text.toString() })
        card(3).performClick()
        assertEquals("https://youtu.be/OY0hWR_o-Mo", opened(main))

        val info = home(main).findViewById<ListView>(R.id.infoList)
        assertEquals(listOf("App Version", "ver 2.0.0"), texts(info.getChildAt(0)))
        // Each info row is clicked in order and what it opened is kept; the version row opens
        // nothing.
        val links = (0 until info.count).map { info.performItemClick(info.getChildAt(it), it, it.toLong()); opened(main) }
        assertEquals(listOf(null, "http://www.company.example/", "http://play.media.example/uploads/product-video.mp4",
                "http://www.company.example/support/faq"), links)

        val pages = main.findViewById<ViewPager>(R.id.viewPager)
        card(2).performClick()
        // Card 2 switches the main pager to the perform page, and card 1 to the record page.
        assertEquals(PageInfo.perform.v, pages.currentItem)
        pages.setCurrentItem(PageInfo.home.v, false)
        card(1).performClick()
        assertEquals(PageInfo.record.v, pages.currentItem)
        // Waits until the record list has rows before looking for Best in the record fragment's
        // list.
        Host.waitFor { advance(50); main.findViewById<RecyclerView>(R.id.rcdList).adapter!!.itemCount > 0 }
        assertTrue("Best" in texts(rcdFrag!!.view!!.findViewById(R.id.recyclerView)))
    }

    /** How many news the cache holds; Room refuses queries on the main thread. */
    private fun cachedNews(): Int {
        var n = 0
        // The count runs on a worker thread that is joined before returning; distinctBy counts
        // each objectId once.
        thread { n = NewsCacheBase.getInstance(app)!!.newsChaeDAO().getAll()!!.distinctBy { it.objectId }.size }.join()
        return n
    }

    /** Online a load brings 5 news; the cache holds all 7 once the older page is loaded too. */
    @Test
    fun offlineSliderShowsCachedNews() {
        val online = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Swiping past the last page loads the older page, which should bring the cache to 7.
        swipePast(slider(online.get(), 5), start = false)
        Host.waitFor { cachedNews() == 7 }
        online.pause().stop().destroy()
        networkDown {
            // Offline, the slider must show all 7 cached news in the same order as online.
            val offline = slider(Robolectric.buildActivity(MainActivity::class.java).setup().get(), 7)
            assertEquals("Hands-only CPR: push hard and fast in the centre of the chest", title(offline, 0))
            assertEquals("What to do in the first minutes of a cardiac arrest", title(offline, 6))
        }
    }

    @Test
    fun swipingPastTheEndsLoadsOlderAndNewerNews() {
        val pager = slider(Robolectric.buildActivity(MainActivity::class.java).setup().get(), 5)
        swipePast(pager, start = false)
        // Swiping past the end appends the two older news after the first 5.
        holds(pager, 7)
        assertEquals("What to do in the first minutes of a cardiac arrest", title(pager, 6))

        val fresh = JSONObject(mapOf("objectId" to "newsFresh", "sourceLink" to "https://news.example.org/cpr/fresh",
                "title" to "Fresh news", "subTitle" to "", "sourceFrom" to "Test", "postedDate" to System.currentTimeMillis() - 1000))
        // The server gets a news item posted a second ago, newer than any loaded one.
        ApiData.sendPacket("News", PostAction.Save, fresh.toString(), null, null)
        try {
            swipePast(pager, start = true)
            holds(pager, 8)
            assertEquals("Fresh news", title(pager, 0))
        } finally {
            // Removed in finally so the item goes whether or not the checks pass.
            ApiData.sendPacket("News", PostAction.Remove, null, JSONObject(mapOf("objectId" to "newsFresh")), null)
        }
    }
}
