/*
 * Shows a form for saving the score held in the shared Bus's saving_dataQue. show() fills the
 * fields from the queued scores and makes the main layer visible, and hide() clears the fields and
 * hides it. subscribe(), run from onViewCreated, wires three streams: the close button asks before
 * hiding, the save button is enabled only while both the score and name fields have text, and a
 * debounced save click copies the fields into the queued scores and calls bus.saveData(). All
 * subscriptions go into one CompositeDisposable that is cleared in onDestroyView, and show() and
 * the save handler both rely on bus having been set in onCreate.
 */
package pelnenix.cpr_training_self.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.utils.requireView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

class ScoreFragment : Fragment() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bus: Bus
    /**
     * clear() in onDestroyView leaves this container usable, so a recreated view can add new
     * subscriptions to it.
     */
    private val disposable: CompositeDisposable by lazy { CompositeDisposable() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment is not attached to an activity.
        bus = Bus.getSharedBus(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_save_score_dlg, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run after the view exists, since every stream looks up its widgets through
        // requireView().
        subscribe()
    }

    fun subscribe(){
        val disposable1 = RxView.clicks(this.requireView().findViewById(R.id.closeBtn)).subscribe(
                object : Consumer<Any> {
                    override fun accept(o: Any?) {

                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle(getString(R.string.don_save))
                        builder.setMessage(getString(R.string.don_save_mes))

                        // Confirming clears the form and hides it without saving; the negative
                        // button with a null listener only dismisses the dialog.
                        builder.setPositiveButton(getString(R.string.yes), { di, i ->
                            hide()
                        })

                        builder.setNegativeButton(getString(R.string.no), null)

                        builder.show()
                    }

                }
        )
        disposable.add(disposable1)

        // combineLatest emits once both fields have emitted, and textChanges emits the current
        // text right away, so the button state is set on subscribe; e.g. score "72" with an empty
        // name gives false and disables saving.
        val disposable2 = Observables.combineLatest(
                RxTextView.textChanges(requireView().findViewById(R.id.scoreLabel) as EditText),
                RxTextView.textChanges(requireView().findViewById(R.id.reportNmInput) as EditText)
        ) { m: CharSequence, u: CharSequence -> m.isNotEmpty() && u.isNotEmpty() }.subscribe(
                object : Consumer<Boolean> {
                    override fun accept(b: Boolean) {
                        requireView().findViewById<Button>(R.id.savingBtn).isEnabled = b
                    }

                }
        )
        disposable.add(disposable2)

        // Rapid taps within 200 ms collapse into a single save, delivered on the main thread 200
        // ms after the last tap.
        val disposable3 = RxView.clicks(this.requireView().findViewById(R.id.savingBtn)).debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(
                object : Consumer<Any> {
                    override fun accept(o: Any?) {

                        Print.e(TAG, "save btn called and saving_que: ${bus.saving_dataQue}")

                        // With nothing queued the click is ignored silently, with no failure
                        // alert.
                        if(bus.saving_dataQue?.scores == null){ return }

                        try {
                            val reportName = requireView().findViewById<EditText>(R.id.reportNmInput).text.toString()
                            // A non-numeric score throws here, and the outer catch then leads to
                            // the failure alert; "72.6" parses to 72.6f.
                            val score = requireView().findViewById<EditText>(R.id.scoreLabel).text.toString().toFloat()

                            var beforeScore: Int? = null
                            try{
                                // Optional fields: "88.9" becomes 88 by truncation, and blank or
                                // invalid text leaves null.
                                beforeScore = requireView().findViewById<EditText>(R.id.inputBefore).text.toString().toFloat().toInt()
                            }catch(e: Exception){
                                // empty or not a number: stays null
                            }

                            var afterScore: Int? = null
                            try{
                                afterScore = requireView().findViewById<EditText>(R.id.inputAfter).text.toString().toFloat().toInt()
                            }catch(e: Exception){
                                // empty or not a number: stays null
                            }

                            Print.w(TAG, "will save data::::")
                            // Writes straight into the queued scores object, so these values stay
                            // there even if saveData fails.
                            bus.saving_dataQue!!.scores!!.let(
                                    {
                                        it.uName = reportName
                                        // Truncates, so 72.6 is stored as 72.
                                        it.final_ex_score = score.toInt()
                                        it.before_ex_score = beforeScore
                                        it.after_ex_score = afterScore
                                    }
                            )

                            val savingOption = bus.saveData()

                            // A true result means the save succeeded; the form is hidden and the
                            // alert skipped.
                            if(savingOption){ //success
                                hide()
                                return
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Reached when saveData returns false or any step above threw.
                        Utz.showSimpleAlert(activity!!, getString(R.string.fail_to_save), getString(R.string.unk_err))
                    }

                }
        )
        disposable.add(disposable3)
    }

    fun show(){

        // Nothing is queued, so the layer stays hidden.
        if(bus.saving_dataQue == null){ return }

        requireView().findViewById<LinearLayout>(R.id.mainLayer).apply {
            visibility = View.VISIBLE
        }

        bus.saving_dataQue?.scores?.let(
                {
                    requireView().findViewById<EditText>(R.id.scoreLabel).apply {
                        // The measured score fills scoreLabel, which on save becomes
                        // final_ex_score.
                        setText(Editable.Factory.getInstance().newEditable("${it.measured_ex_score}"))
                    }

                    requireView().findViewById<EditText>(R.id.reportNmInput).apply {
                        // A null name leaves the field empty, which keeps saving disabled until a
                        // name is typed.
                        setText(Editable.Factory.getInstance().newEditable("${it.uName ?: ""}"))
                    }

                    Print.v(TAG, "sc: ${it.measured_ex_score}")

                    requireView().findViewById<EditText>(R.id.inputBefore).apply {
                        // A null score clears the field.
                        setText(it.before_ex_score?.toString())
                    }

                    requireView().findViewById<EditText>(R.id.inputAfter).apply {
                        setText(it.after_ex_score?.toString())
                    }

                }
        )
    }

    fun hide(){
        // Emptying these fields fires textChanges, so the save button is disabled again.
        requireView().findViewById<EditText>(R.id.scoreLabel).setText(null)
        requireView().findViewById<EditText>(R.id.reportNmInput).setText(null)
        requireView().findViewById<EditText>(R.id.inputBefore).setText(null)
        requireView().findViewById<EditText>(R.id.inputAfter).setText(null)

        requireView().findViewById<LinearLayout>(R.id.mainLayer).apply {
            visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // Disposes the subscriptions before the view is torn down, so no stream touches a missing
        // view.
        disposable.clear()
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "ScoreFragment"
    }
}
