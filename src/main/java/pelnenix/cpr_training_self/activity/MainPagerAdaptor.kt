/*
 * Supplies the main screen's pager with one fragment per tab, choosing the fragment type from the
 * position and the tab titles from string resources. The page count and the titles both come from
 * TITLES, so its order fixes the tab order. Most fragments get the shared callback so they can
 * report back to the host, while the performance and record fragments are also kept in
 * adapter-level references.
 */
package pelnenix.cpr_training_self.activity

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.fragment.HomeFragment
import pelnenix.cpr_training_self.fragment.PageInfo
import pelnenix.cpr_training_self.fragment.PerformanceFragment
import pelnenix.cpr_training_self.fragment.RecordFragment
import pelnenix.cpr_training_self.fragment.SettingFragment
import pelnenix.cpr_training_self.fragment.TrainerFragment

class MainPagerAdaptor(context: Context, fm: FragmentManager?, val callback: ChildFragToMainProtocol) : FragmentStatePagerAdapter(fm) {
    /**
     * Resolved once from the context at construction, in tab order; its size is the page count.
     */
    private val TITLES: Array<String> =  arrayOf(context.getString(R.string.home), context.getString(R.string.performance), context.getString(R.string.trainer),
            context.getString(R.string.record), context.getString(R.string.setting))

    override fun getItem(position: Int): Fragment {  //새 프래그먼트 만들어 제공하는 함수
        // Positions matching no PageInfo value fall back to a new home fragment.
        val fragment = when(position){
            PageInfo.home.v -> HomeFragment(callback)
            // Each call builds a new performance fragment and overwrites the stored reference with
            // it.
            PageInfo.perform.v -> PerformanceFragment().also{performFrag = it}
            PageInfo.trainer.v -> TrainerFragment(callback)
            // Reuses the stored record fragment when one exists, so the pager gets the same
            // instance back rather than a fresh one.
            PageInfo.record.v ->  rcdFrag?:RecordFragment(callback).also{rcdFrag = it}
            PageInfo.setting.v -> SettingFragment(callback)
            else->HomeFragment(callback)
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence?{
        return TITLES[position]
    }

    override fun getCount(): Int {
        return TITLES.size
    }
}
