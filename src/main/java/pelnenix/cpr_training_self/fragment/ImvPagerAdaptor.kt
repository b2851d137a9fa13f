package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.os.Handler
import android.support.v4.view.PagerAdapter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.CacheWorkThread
import pelnenix.cpr_training_self.data.NewsCacheBase
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager
import pelnenix.cpr_training_self.model.News
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.GImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import me.grantland.widget.AutofitTextView
import kotlin.math.max

/**
 * News Image slider
 */
internal class ImvPagerAdaptor(val context: Context, val isTapped: (News) -> Unit) : PagerAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var nwQue: Subject<List<News>> = PublishSubject.create()
    var nwPool: List<News>? = null
    /**
     * Handler() binds to the looper of the thread that builds the adapter, so construct it on the
     * main thread; cached news is delivered through it.
     */
    var uiHandler: Handler = Handler()// UI update
    val disposable: CompositeDisposable by lazy { CompositeDisposable() }
    var isFull = false // for no more page size.

    // for data cache
    lateinit var workThread: CacheWorkThread // use instance for CUD opearator on database
    var mDb: NewsCacheBase? = null// use instance for query on database.

    init {
        // merge new news into the pool, unique by object id and newest first
        disposable.add(nwQue.subscribe { newNws: List<News>? ->
            if (newNws != null) {
                (nwPool?.toMutableList() ?: mutableListOf()).let {
                    it.addAll(newNws)
                    // New items are appended after the pool, so distinctBy keeps the existing copy
                    // when an objectId repeats.
                    it.distinctBy { it.objectId }.toMutableList()
                }.apply {
                    // Newest first keeps the oldest item last, and loadNew pages from that item's
                    // postedDate.
                    sortByDescending { it.postedDate }
                }.apply {
                    nwPool = this.toList()
                    // Every page is rebuilt here because getItemPosition returns POSITION_NONE.
                    notifyDataSetChanged()
                }
            }
        })
        // for data cache ( set up work thread)
        workThread = CacheWorkThread("newsCache")
        workThread.start()
        mDb = NewsCacheBase.getInstance(context)
        // request to main server
        loadNew(false)
    }

    /**
     * Call once when the slider is torn down; cache reads and writes run on workThread.
     */
    fun closeRoom() {
        NewsCacheBase.destroyInstance()
        workThread.quit()
    }

    /*
    * loads news older than the last loaded one, or from now on refresh.
    * once a load fails while news is already loaded, no more pages are loaded.*/
    fun loadNew(refresh: Boolean) {
        // Once set, this also blocks refresh loads.
        if (isFull) return// no more page.
        // check which need to use
        val refDate: Long = if (refresh) System.currentTimeMillis()
        else (nwPool?.lastOrNull()?.postedDate ?: System.currentTimeMillis())
        NotManager.sendNotification(context, NotKey.isBusy, true)
        Log.d(TAG, "will load, ref date: $refDate")
        News.loadNews(refDate, object : ResAsyncCallback<List<News>> {
            override fun Fail(errStr: String) {
                NotManager.sendNotification(context, NotKey.isBusy, false)
                // Only this exact message falls back to the cache; other failures only clear the
                // busy flag.
                if (errStr == ApiUtz.ERR_STR_NETFAIL) {
                    // let's use chaed news.
                    workThread.postTask(Runnable {
                        // get recents
                        mDb?.newsChaeDAO()?.getRecent(refDate)?.let {
                            // update UI
                            uiHandler.post { nwQue.onNext(News.cachesToObjs(it)) }
                        }
                    })
                }
                if (!nwPool.isNullOrEmpty()) isFull = true
            }

            override fun OK(result: List<News>) {
                NotManager.sendNotification(context, NotKey.isBusy, false)
                nwQue.onNext(result)
                workThread.postTask(Runnable {
                    // cached result.
                    mDb?.newsChaeDAO()?.insertAll(result)
                })
            }
        })
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * At least three pages always show, and positions past the pool render empty.
     */
    override fun getCount(): Int = max(3, nwPool?.size ?: 0)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pageWrp = inflater.inflate(R.layout.item_pager_imv, container, false)
        val imv = pageWrp.findViewById<GImageView>(R.id.imv)
        val title = pageWrp.findViewById<TextView>(R.id.nwTlt)
        val url = pageWrp.findViewById<TextView>(R.id.nwFrom)
        val date = pageWrp.findViewById<AutofitTextView>(R.id.nwDate)
        // with no news for this position the page stays empty
        val news: News? = try {
            // A null pool or out-of-range position lands in the catch and yields null.
            nwPool!![position]
        } catch (e: Exception) {
            null
        }
        if (news != null) {
            imv.setImage(news.imgaeUrl)
            imv.setOnClickListener {
                try {
                    isTapped(news)
                } catch (e: Exception) {
                }
            }
            title.text = news.title
            url.text = news.sourceFrom
            date.text = Utz.getTimePast(news.postedDate)
        }
        container.addView(pageWrp)
        return pageWrp
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    // POSITION_NONE makes every page be recreated on notifyDataSetChanged.
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    companion object {
        private const val TAG = "IMV_PAGER_ADAPTOR"
    }
}
