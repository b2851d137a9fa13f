/*
 * Test screen that inflates activity_test, fills a local list of TestItemWrapper objects in
 * onCreate, then reports "end" through Print.e; disposebag is disposed in onDestroy before the
 * superclass runs.
 */
package pelnenix.cpr_training_self

import android.os.Bundle
import android.support.v4.app.FragmentActivity

import pelnenix.cpr_training_self.utils.Print

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class TestActivity : FragmentActivity() {

    companion object {
        private const val TAG = "TEST_ACTIVITY"
    }

    private val disposebag = CompositeDisposable()
    var cnt = 0

    val values = BehaviorSubject.createDefault(cnt)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        val list: MutableList<TestItemWrapper> = mutableListOf()
        list.add(TestItemWrapper(TestItem.first))
        // The range 0..10 includes both ends, so eleven second wrappers are added with values 0
        // through 10; last() is the wrapper just added.
        for (i in 0..10) {
            list.add(TestItemWrapper(TestItem.second))
            list.last().value = i
        }
        list.add(TestItemWrapper(TestItem.third))

        Print.e(TAG, "end")
    }

    override fun onDestroy() {
        disposebag.dispose()
        super.onDestroy()
    }
}
