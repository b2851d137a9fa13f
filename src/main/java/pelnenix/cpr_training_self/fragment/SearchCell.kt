/*
 * A search bar cell that looks up trainers by typed code. After bindCell attaches listeners and
 * subscriptions, each text change feeds the inputedCode subject, which skips repeated values and
 * waits 400 ms on the main thread before calling Trainer.findSimilar. Matching trainers go to the
 * TRCellInterface through found. The isAnimating subject swaps the spinner and the search icon.
 * The close button being visible marks the search as active, and unbind disposes the subscriptions
 * made by the last bind.
 */
package pelnenix.cpr_training_self.fragment

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.github.ybq.android.spinkit.SpinKitView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.toCircle
import pelnenix.credo_edu.model.Trainer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class SearchCell(view: View) {

    private val searchSpinner = view.findViewById<SpinKitView>(R.id.spinnerin)
    private val searchIcon = view.findViewById<ImageView>(R.id.searchIcon)
    private val codeInput = view.findViewById<EditText>(R.id.codeInput)
    internal val closeBtn = view.findViewById<ImageView>(R.id.closeBtn)
    /**
     * It starts at false, so subscribing at bind sets the spinner and icon from the current state
     * right away.
     */
    internal var isAnimating = BehaviorSubject.createDefault(false)
    private var inputedCode = BehaviorSubject.createDefault("")
    private var disposeBag = CompositeDisposable()
    private var trInterface:TRCellInterface? = null

    init {
        setElements()
    }

    private fun setElements(){
        closeBtn.toCircle(Color.parseColor("#AAAAAA"))
        codeInput.clearFocus()
    }

    fun unbind() {
        disposeBag.dispose()
    }


    fun bindCell(context: Context, trInterface: TRCellInterface) {

        // A disposed CompositeDisposable also disposes anything added later, so a fresh one is
        // needed for every bind.
        disposeBag.dispose()
        disposeBag = CompositeDisposable()

        this.trInterface = trInterface

        // Resets the search: stops the spinner, clears the text, hides the keyboard and the
        // button, then tells the listener the bar closed.
        closeBtn.setOnClickListener {
            isAnimating.onNext(false)
            codeInput.text = null
            try {
                val inputMethodManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    codeInput.windowToken,
                    0
                );
            } catch (e: Exception) {
            }
            codeInput.clearFocus()
            closeBtn.visibility = View.INVISIBLE
            trInterface.searchBarChanged(false)
        }
        // Only gaining focus opens the search; losing focus changes nothing, so the close button
        // stays the one way back.
        codeInput.setOnFocusChangeListener { view, b ->
            if (b) {
                closeBtn.visibility = View.VISIBLE
                trInterface.searchBarChanged(true)
            }
        }

        disposeBag.add(isAnimating.subscribe {
            if (it) {
                searchSpinner.visibility = View.VISIBLE
                searchIcon.visibility = View.INVISIBLE
            } else {
                searchSpinner.visibility = View.INVISIBLE
                searchIcon.visibility = View.VISIBLE
            }
        })

        codeInput.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                inputedCode.onNext(codeInput.text?.toString() ?: "")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Searches trainers once the typed code settles and has at least 3 characters
        disposeBag.add(inputedCode.distinctUntilChanged()
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
                Print.e("TRADAPTOR", "code input: " + it)

                // A result that settles after the bar closed is dropped here.
                if (closeBtn.visibility != View.VISIBLE) {
                    return@subscribe
                }

                if (it.isEmpty()) {
                    isAnimating.onNext(false)
                    return@subscribe
                }

                // For example, "ab" stops the spinner and reports an empty list, while "abc"
                // starts a search.
                if (it.length < 3) {
                    isAnimating.onNext(false)
                    trInterface.found(listOf())
                    return@subscribe
                }
                isAnimating.onNext(true)
                // The spinner stops even when the callback gets null, but found is only called
                // with a non-null list.
                Trainer.findSimilar(it) { trainers ->
                    isAnimating.onNext(false)
                    trainers?.let { t ->
                        if (closeBtn.visibility != View.VISIBLE) {
                            return@findSimilar
                        }
                        trInterface.found(t)
                    }
                }
            })
    }


}
