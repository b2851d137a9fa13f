/*
 * Sends JSON bodies by HTTP POST to a training server and wraps each outcome in a ReqOut, where
 * null data marks failure and errStr says why. The server base is fixed once at class load from
 * the cpr.host property, and DATA_PATH and AUTH_PATH are built from it. RemoteTasker runs
 * getResponse on an AsyncTask worker thread, then calls OK or Fail on a ResAsyncCallback from the
 * main thread.
 */
package pelnenix.cpr_training_self.api

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 *  This class is a collection of utilities functions related to the http requests.
 */
class ApiUtz {

    companion object {

        private const val TAG = "API_UTILLS"

        const val COMMON_URL = "https://api.training-server.example/"
        const val LOCAL_URL = "http://10.0.2.2:8080/"

        /**
         * The setting: the system property `cpr.host` names the host that runs the servers, which
         * are then reached as LOCAL_URL is on the emulator's host. Unset, COMMON_URL is used.
         */
        val HOST: String? = System.getProperty("cpr.host")
        val SERVER_URL = if (HOST == null) COMMON_URL else LOCAL_URL.replace("10.0.2.2", HOST)
        /**
         * Ends with the query key, so callers append the name value directly.
         */
        val DATA_PATH = "${SERVER_URL}data?name="
        val AUTH_PATH = "${SERVER_URL}grandauth"

        const val FAILURE_MASK = "FAIL"
        const val REQ_FAIL_WRONG_INPUT = "Invalid format of input parameters"
        const val REQ_FAIL_ERR_STR = "Fail to load data due to unknown error.."
        const val ERR_STR_NETFAIL = "Network is not available.."


        fun isNetConnected() : Boolean
        {
            try {
                InetAddress.getByName(HOST ?: "www.google.com")
                return true;
            }
            catch(e: Exception){
                e.printStackTrace()
            }
            return false
        }

        /**
         * False when there is no active network, true when one is connected or connecting.
         */
        fun isOnline(context: Context) : Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetworkInfo
            return (active != null && active.isConnectedOrConnecting)
        }


        //get result from connection
        internal fun getResponse(url: URL, params: JSONObject) : ReqOut<String>
        {
            // Starts with null data, so it counts as failed with the generic REQ_FAIL_ERR_STR
            // unless the body is read below.
            var response = ReqOut<String>(null)

            if(isNetConnected()) {

                var conn: HttpURLConnection? = null
                try {
                    conn = url.openConnection() as HttpURLConnection
                    // Milliseconds: 10 s to read, 15 s to connect. A timeout throws, is caught,
                    // and leaves the failed response.
                    conn.readTimeout = 10000
                    conn.connectTimeout = 15000
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                }
                catch (e: Exception){
                    e.printStackTrace()
                }

                if(conn !== null) {
                    // send the params as the request body and read the response
                    try {
                        val datawriter = OutputStreamWriter(conn.outputStream)
                        datawriter.write(params.toString())
                        datawriter.close()

                        // Only status 200 counts. Any other status leaves data null and the body
                        // unread, so callers see REQ_FAIL_ERR_STR.
                        val statusCode = conn.responseCode
                        if (statusCode == HttpsURLConnection.HTTP_OK) {
                            var line: String?
                            val br = BufferedReader(InputStreamReader(conn.inputStream, "utf-8"))
                            val st = StringBuilder()
                            // Each line gets a trailing newline. A body of {} comes back as
                            // "{}\n".
                            do {
                                line = br.readLine()
                                if (line !== null)
                                    st.append(line + "\n")
                            } while (line !== null)

                            br.close()
                            // Setting data is what marks success, since isFail looks only at data.
                            response.errStr = ""
                            response.data = st.toString()
                        }
                    }
                    catch (e: Exception) {

                    }
                }
                try {
                    // Runs after both success and failure. If the connection was never opened,
                    // conn is null and the throw from !! is caught here.
                    conn!!.disconnect()
                }
                catch (e: Exception) {

                }
            }
            else {
                response.errStr = ERR_STR_NETFAIL
            }
            return response
        }


        // asynktask
        class RemoteTasker(val callback: ResAsyncCallback<String>) : AsyncTask<ReqIn, Void, ReqOut<String>>() {

            /**
             * Only the first ReqIn is used. Executing with no arguments makes first() throw.
             */
            override fun doInBackground(vararg data: ReqIn): ReqOut<String> {
                var returndata : ReqOut<String> = ReqOut<String>(null)
                val input: ReqIn? = data.first()

                if(input !== null) {
                    returndata = getResponse(input.url, input.params)
                }
                return returndata
            }

            override fun onPostExecute(result: ReqOut<String>) {

                // OK gets data with !!, which holds because isFail is false only when data is
                // non-null.
                if(result.isFail) {
                    callback.Fail(result.errStr)
                }
                else {
                    callback.OK(result.data!!)
                }
            }

        }

    }

}
