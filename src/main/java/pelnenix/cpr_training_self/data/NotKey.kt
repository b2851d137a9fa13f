/*
 * Names the notification keys for band state, scanning, data sending and saving, each carrying its
 * string in str; from maps a string back to its constant.
 */
package pelnenix.cpr_training_self.data

enum class NotKey(val str: String) {
    unvail("not_unavail"),
    power("not_power"),
    scanning("not_scanning"),
    scanFound("not_scan_found"),
    bandConnection("not_band_connection"),
    /**
     * Unlike every other key here, this string has no "not_" prefix.
     */
    wrongDevice("wrongDeivce"),
    selectedBandChanged("not_selected_changed"),
    bandMode("not_band_mode"),
    battChanged("not_batt_changed"),
    distanceChanged("not_distance_changed"),
    peakReceived("not_peak_received"),
    angleSectionChanged("not_angle_sction_changed"),
    bpmChanged("not_bpm_changed"),
    dataSent("not_data_sent"),
    bandNameChanged("not_band_name_changed"),
    sendingFail("not_sending_fail"),
    scoreCreate("not_sc_created"),
    dataSaved("not_data_saved"),
    fragementChanged("not_fragment_changed"),
    permissionResult("not_permissions"),
    isBusy("not_is_busy"),
    remoteCprSaved("not_remote_cpr_saved");

    companion object {
        /**
         * Scans the constants in order and returns the first whose str equals s; first throws
         * NoSuchElementException when none matches.
         */
        fun from(s: String): NotKey =
            values().first { it.str == s }
    }
}
