/*
 * Derives the display settings for one FAB type: a background color resource, a one-letter mark
 * and the connection statuses under which the button applies. Defaults are gray with an empty
 * status list, and the init block overrides both per type. Only Scan lists null among its
 * statuses.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.ble.Status

/**
 * Fab button settings per button type
 */
data class FabAttr(var t:FabBtnType){
    /**
     * Fixed from the enum text at construction. Reassigning t later changes neither this nor
     * backgroudId, mark or availUnder.
     */
    val labelTxt :String = t.str

    var backgroudId: Int = R.color.mGray
    /**
     * First character of the enum text. For example, StartEv gives "E" from "Evaluation".
     */
    var mark: String = t.str[0].toString()
    var availUnder = listOf<Status?>()

    init{
        when(t){
            FabBtnType.Scan -> {
                backgroudId = R.color.colorAccent
                availUnder = listOf(null, Status.DISCONNECTED)
            }
            FabBtnType.Disconnect -> {
                backgroudId = R.color.mDarkGray
                availUnder = listOf(Status.CONNECTED, Status.UNDER_READY)
            }
            FabBtnType.Connect -> {
                backgroudId = R.color.colorPrimary
                availUnder = listOf(Status.DISCONNECTED)
            }
            FabBtnType.Wait -> {
                backgroudId = R.color.mRed
                availUnder = listOf(Status.CONNECTION_PEDNDING)
            }
            FabBtnType.Ready -> {
                backgroudId = R.color.colorPrimaryDark
                availUnder = listOf(Status.CONNECTED, Status.PRACTICING)
            }
            FabBtnType.Practice -> {
                backgroudId = R.color.colorSecondaryPrimaryDark
                availUnder = listOf(Status.UNDER_READY)
            }
            FabBtnType.StartEv -> {
                backgroudId = R.color.colorAccent
                availUnder = listOf(Status.UNDER_READY, Status.PRACTICING)
            }
            FabBtnType.EndEv -> {
                backgroudId = R.color.colorAccent
                availUnder = listOf(Status.EVALUATING)
            }
        }
    }

    /**
     * Unlike labelTxt, this switches on the current t and can differ from the enum text: StartEv
     * gives "Start Evaluation" and Wait gives an empty string.
     */
    val labelString: String? get() {
        return when(t){
            FabBtnType.Scan     -> "Scan"
            FabBtnType.Connect  -> "Connect"
            FabBtnType.Wait     -> ""
            FabBtnType.Disconnect -> "Disconnect"
            FabBtnType.Ready    -> "Ready"
            FabBtnType.Practice -> "Practice"
            FabBtnType.StartEv  -> "Start Evaluation"
            FabBtnType.EndEv    -> "Quit Evaluation"
        }
    }
}
