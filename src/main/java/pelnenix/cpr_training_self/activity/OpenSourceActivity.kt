/*
 * Shows a list screen filled by ListAdaptor, with the status bar tinted to a dark theme colour and
 * a header button that closes the activity. Click handling runs through an RxBinding subscription
 * held in a CompositeDisposable, which is cleared on destroy.
 */
package pelnenix.cpr_training_self.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.ImageButton
import android.widget.ListView

import com.jaeger.library.StatusBarUtil
import com.jakewharton.rxbinding2.view.RxView

import pelnenix.cpr_training_self.R

import io.reactivex.disposables.CompositeDisposable

class OpenSourceActivity: FragmentActivity() {
    /**
     * Created lazily on its first use in onCreate; it holds every subscription this screen makes.
     */
    private val disposeBag: CompositeDisposable by lazy {CompositeDisposable()}
    private lateinit var listView: ListView
    private lateinit var listAdaptor: ListAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_source)
        StatusBarUtil.setColor(this, resources.getColor(R.color.colorDarkTuneDark))

        listView = findViewById<ListView>(R.id.sourceList)
        listAdaptor = ListAdaptor(this)
        listView.adapter = listAdaptor
        // Any click on the left icon simply finishes the activity.
        disposeBag.add(RxView.clicks(findViewById<ImageButton>(R.id.left_iconr)).subscribe{
            finish()
        })
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the click subscription does not outlive the activity.
        disposeBag.clear()
        super.onDestroy()
    }

    companion object{
        private const val TAG = "OPEN_SOURCE_ACTIVITY"
    }
}
