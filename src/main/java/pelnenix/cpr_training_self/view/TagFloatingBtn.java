/*
 * A floating action button whose icon, title and visibility come from a FabAttr and the current
 * connection Status. setAttr stores the attribute, draws a text icon on its background colour, and
 * then shows and enables the button only when the status is in the attribute's allowed set.
 */
package pelnenix.cpr_training_self.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import pelnenix.cpr_training_self.ble.Status;
import pelnenix.cpr_training_self.fragment.FabAttr;
import pelnenix.cpr_training_self.fragment.FabBtnType;
import pelnenix.cpr_training_self.utils.Utz;

public class TagFloatingBtn extends FloatingActionButton {
    private FabAttr attr = null;
    private Context context = null;
    public TagFloatingBtn(Context context) {
        super(context);
        this.context = context;
    }

    public TagFloatingBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TagFloatingBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public FabAttr getAttr() {
        return attr;
    }
    /**
     * A null attr keeps the current icon and title but always hides the button.
     */
    public void setAttr(FabAttr attr, Status state) {
        this.attr = attr;
        if(attr != null) {
            setIconDrawable(Utz.Companion.getTextDrawable(attr.getMark(),
                    context.getResources().getColor(attr.getBackgroudId())));
            setTitle(attr.getLabelTxt());
        }
        boolean isVisible = false;
        try {
            // A null attr or a null allowed-state set throws here. The exception is swallowed, so
            // the button stays hidden.
            isVisible = attr.getAvailUnder().contains(state);
        } catch (Exception e) { }
        // With no status yet (state null), the Scan-type button is still shown, matched by its
        // type string.
        if(state == null && attr != null && attr.getT().getStr().equals(FabBtnType.Scan.getStr())) {
            isVisible = true;
        }
        // The enabled flag and the visibility are set together. A hidden button is GONE and takes
        // no layout space.
        setEnabled(isVisible);
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
