/*
 * Pairs a target URL with the JSON body getResponse POSTs there.
 */
package pelnenix.cpr_training_self.api

import java.net.URL
import org.json.JSONObject

data class ReqIn(val url: URL, val params: JSONObject)
