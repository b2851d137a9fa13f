/*
 * Builds the home screen in onCreateView, where it finds each view and attaches an adapter and
 * click handling to it. An image pager shows news items with a page indicator; tapping an item
 * passes its link to Utz.openWeb, and swiping past either end asks the pager adapter to load more.
 * A horizontal action list either stores the current info in shared settings and asks the host to
 * show the record page, or asks for the perform page or opens a video link. An info list opens a
 * row's link when it has one. onDestroyView closes the pager adapter and clears its disposables.
 */
package pelnenix.cpr_training_self.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ScrollView

import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.ChildFragToMainProtocol
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.OverCatchedViewPager

/**
 * Starting page of the application. A page the system makes again, from saved state, has no
 * callback.
 */
@SuppressLint("ValidFragment")
class HomeFragment(val callback: ChildFragToMainProtocol? = null) : Fragment() {

    /**
     * Every lateinit field is assigned in onCreateView, so reading one before that call throws.
     */
    private lateinit var imvPager: OverCatchedViewPager
    private lateinit var pagerIndicator: IndefinitePagerIndicator

    private lateinit var pagerAdapter: ImvPagerAdaptor
    private lateinit var infoListView: ListView
    private lateinit var infoAdaptor: InfoAdaptor
    private lateinit var scv: ScrollView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recAdaptor: RecyclerAdaptor

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)


        imvPager = view.findViewById<OverCatchedViewPager>(R.id.imvPager)
        pagerIndicator = view.findViewById<IndefinitePagerIndicator>(R.id.pagerIndicator)
        infoListView = view.findViewById<ListView>(R.id.infoList)
        scv = view.findViewById<ScrollView>(R.id.scv)

        // set adaptor to pagerView
        pagerAdapter = ImvPagerAdaptor(activity!!) { news ->
            Utz.openWeb(activity!!, news.sourceLink)
        }
        imvPager.adapter = pagerAdapter
        // The indicator is attached after the adapter is set, so it can read the page count.
        pagerIndicator.attachToViewPager(imvPager)
        // set overflow behavior

        imvPager.setOnSwipeOutListener(object : OverCatchedViewPager.OnSwipeOutListener {
            override fun onSwipeOutAtStart() {
                pagerAdapter.loadNew(true)
            }

            override fun onSwipeOutAtEnd() {
                pagerAdapter.loadNew(false)
            }
        })

        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        // The lambda receives the tapped position: 0 and 1 do the same thing, 2 asks for the
        // perform page, 3 opens the video, and any other position does nothing.
        recAdaptor = RecyclerAdaptor(activity!!) { position ->
            when (position) {
                0 -> {
                    // keep the current info as temporary info, then open the record page
                    Setting.getSharedSetting(activity!!).tmpInfo =
                            recAdaptor.packet.info
                    // A fragment the system recreated has no callback, so the tap only saves the
                    // info and the page stays put.
                    callback?.movePage(PageInfo.record)
                }
                1 -> {
                    Setting.getSharedSetting(activity!!).tmpInfo = recAdaptor.packet.info
                    callback?.movePage(PageInfo.record)
                }
                2 -> {
                    // go to CPR performing
                    callback?.movePage(PageInfo.perform)
                }
                3 -> {
                    // open the video link
                    Utz.openWeb(activity!!, "https://youtu.be/OY0hWR_o-Mo")
                }
            }
        }

        // The list scrolls horizontally and is not reversed.
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        recyclerView.adapter = recAdaptor

        // listview and adaptor then link it
        infoAdaptor = InfoAdaptor(activity!!)
        infoListView.adapter = infoAdaptor

        infoListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, i: Int, l: Long) {
                // The row index i reads straight from the adapter's items.
                val item = infoAdaptor.items[i]
                val link = item.link
                // Rows whose link is null are ignored.
                if (link != null) Utz.openWeb(activity!!, link)
            }
        }


        return view
    }

    override fun onDestroyView() {

        // Both calls rely on onCreateView having set pagerAdapter, and both run before
        // super.onDestroyView.
        pagerAdapter.closeRoom()
        pagerAdapter.disposable.clear()
        super.onDestroyView()
    }


    companion object {
        private const val TAG: String = "HOME_FRAGEMTN"
    }
}
