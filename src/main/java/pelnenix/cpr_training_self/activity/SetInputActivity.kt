/*
 * Lets the user edit their name: the input starts with the shared user's current name, and the
 * save button works only while the text is non-empty. Saving opens a DropView alert, and a tap on
 * it sends the name through changeUserName. On success the name is stored locally and on the
 * socket client, and the screen closes. Every subscription goes into one CompositeDisposable that
 * onDestroy clears.
 */
package pelnenix.cpr_training_self.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.jaeger.library.StatusBarUtil
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.view.DropView
import pelnenix.cpr_training_self.view.ItemSelectedCallback

import io.reactivex.disposables.CompositeDisposable

class SetInputActivity: FragmentActivity() {
    companion object {
        private val TAG = "SETUP_ACTIVITY"
    }
    
    private lateinit var bus: Bus
    val disposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        StatusBarUtil.setColor(this, resources.getColor(R.color.colorDarkTuneDark))
        bus = Bus.getSharedBus(this)
        val txt: EditText = findViewById(R.id.txtInput)
        // Filled before bind() so the first textChanges emission, which RxTextView sends on
        // subscribe, already sees the stored name and sets the save button state at once.
        txt.text = Editable.Factory.getInstance().newEditable(bus.user.name)
        bind()
    }
    
    private fun bind() {
        
        disposable.add( RxView.clicks(findViewById<ImageButton>(R.id.left_icon))
                .subscribe { finish() }
        )
        
        // The save button is only usable while the input is not empty
        disposable.add( RxTextView.textChanges( findViewById<EditText>(R.id.txtInput))
                .subscribe {
                    val str = it?.toString()
                    // Whitespace counts as text: an input of two spaces has length 2, so it
                    // enables the button.
                    if( str == null || str.isEmpty() ) {
                        findViewById<TextView>(R.id.saveBtn).isEnabled = false
                        findViewById<TextView>(R.id.saveBtn).alpha = 0.5f
                    }else {
                        findViewById<TextView>(R.id.saveBtn).isEnabled = true
                        findViewById<TextView>(R.id.saveBtn).alpha = 1f
                    }
                }
        )
        
        // Asks for confirmation, then changes the user name remotely and locally
        disposable.add( RxView.clicks(findViewById<TextView>(R.id.saveBtn))
                .subscribe {
                    val txt = findViewById<EditText>(R.id.txtInput)
                    // Read once at click time, so edits made while the alert is open do not change
                    // the name sent or shown.
                    val s = txt.text.toString()
                    DropView(this, object: ItemSelectedCallback {
                        override fun onTapped(index: Int, itemStr: String) {
                            bus.user.changeUserName(this@SetInputActivity, s, object: ResAsyncCallback<Boolean> {
                                override fun OK(result: Boolean) {
                                    // The local name is only updated and saved after the remote
                                    // call reports OK.
                                    bus.user.name =s; bus.user.saveLocal(this@SetInputActivity)
                                    // Each ?. skips the assignment when socket, client or value is
                                    // null.
                                    bus.socket?.client?.value?.unm = s
                                    finish()
                                }
            
                                // The activity stays open with the typed text kept, so the user
                                // can retry.
                                override fun Fail(errStr: String) {
                                    Toast.makeText(this@SetInputActivity, errStr, Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    }).showSimpleAlert(getString(R.string.chane_nm_tlt), getString(R.string.change_nm_mes) + s + "?")
                }
        )
        
        disposable.add( RxView.clicks(findViewById<ImageButton>(R.id.txtClearBtn)).subscribe {
            val text: EditText = findViewById(R.id.txtInput)
            // Clearing triggers textChanges with empty text, which disables the save button.
            text.setText(null)
        })
    }
    
    override fun onDestroy() {
        // Cleared before super.onDestroy so no click or text callback runs against a destroyed
        // activity.
        disposable.clear()
        super.onDestroy()
    }
}
