package pelnenix.cpr_training_self.data

/**
 * cover actions which need UI updates
 */
interface UICallback {
    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    fun busyStatusChanged(isBusy:Boolean){}
    fun onRemoteSessionTrainedDataSaved(st:Long){}
    fun onFragmentChanged(from:Int, to:Int){}
    fun onPermissionReqResult(resultMap: Map<String, Boolean>){}
}
