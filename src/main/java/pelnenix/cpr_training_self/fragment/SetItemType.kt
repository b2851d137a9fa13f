/*
 * Lists the kinds of settings rows and maps each one to a holder layout number.
 */
package pelnenix.cpr_training_self.fragment

enum class SetItemType {
    PictureInfo, Mail, Trainer, Logout, Delete, Blank, DepthRange, Bpm, Duration, sessionStartAlert, sessionCreateAlert,
    Contact, OpenSource;

    /**
     * PictureInfo gives 1 (Piture), Blank gives 0, and every other kind gives 2 (Common).
     */
    fun getHolderType(): Int {
        var v: Int
        when(this) {
            PictureInfo -> v = SetHolders.Piture.v
            Blank -> v = SetHolders.Blank.v
            else -> v = SetHolders.Common.v
        }
        return v
    }
}
