/*
 * Maps each remote-control action to its string key, and `from` finds the constant whose `str`
 * equals a given key.
 */
package pelnenix.cpr_training_self.service

enum class RemoteAction(val str: String) {
    scanControl("remote_scan"),
    connectionControl("remote_connection"),
    removeBand("remote_remove_band"),
    sendCMD("remote_send_cmd"),
    sendNewNameStart("remot_send_new_naem"),
    sendNewRange("remote_send_new_range"),
    saveData("remot_save_data"),
    updateData("remote_upload_dat");

    companion object {
        fun from(s : String): RemoteAction? = RemoteAction.values().first { it.str == s }
    }

}
