/*
 * Request result: null data means failure, and errStr then explains why.
 */
package pelnenix.cpr_training_self.api

data class ReqOut<T>(var data: T?) {
    var errStr: String = ApiUtz.REQ_FAIL_ERR_STR
    val isFail: Boolean get() = data == null
}
