/*
 * Wraps authentication requests in JSON packets and sends them either synchronously, returning a
 * ReqOut, or through ApiUtz's RemoteTasker with a ResAsyncCallback. Every auth request body is
 * built by makeAuthPacket, which pairs a class name with an optional bundle and object under a URL
 * formed from ApiUtz.AUTH_PATH and the action's str. sendAuthPacket posts that packet through
 * ApiUtz.getResponse. The verification-code and password helpers funnel into codeAction and
 * passwordAction, whose overloads differ only in blocking versus callback delivery. signUp uses
 * ApiData packets instead, first running a Find query through ParsedListCallback and then a Save.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import pelnenix.cpr_training_self.utils.Print
import java.net.URL
import org.json.JSONObject

class ApiAuth {

    companion object {

        // Saves the user only when no existing record matches the query
        inline fun <reified T> signUp(qry: JSONObject, user: T, callback: ResAsyncCallback<T>) {
            // Receives the parsed Find results; a non-empty list rejects the sign-up, otherwise
            // the user is serialized with Gson and saved.
            val existCheck = object: ResAsyncCallback<List<Any>> {
                override fun OK(result: List<Any>) {
                    if (result.isNotEmpty()) {
                        callback.Fail("User already exists with given email addres...")
                    }
                    else {

                        try {
                            val json = Gson().toJson(user)
                            // The simple class name of T names the stored type, and the Save
                            // response is parsed back into T so the callback receives the object
                            // as the server returned it.
                            val packet = ApiData.makePacket(T::class.java.simpleName, PostAction.Save, json, null, null)
                            if (packet != null) {
                                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                    override fun OK(result: String) {
                                        val data = try {
                                            Gson().fromJson(result, T::class.java)
                                        }
                                        catch (e: Exception) {
                                            e.printStackTrace()
                                            null
                                        }
                                        if (data != null) {
                                            callback.OK(data)
                                        }
                                        else {
                                            callback.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                        }
                                    }

                                    override fun Fail(errStr: String) {
                                        callback.Fail(errStr)
                                    }
                                }).execute(packet)
                            }
                            else {
                                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                            }
                        }
                        catch (e: Exception) {
                            // Serialization or packet errors are reported as wrong input through
                            // the callback rather than thrown, since this runs inside another
                            // callback.
                            callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                        }
                    }
                }

                // A failed lookup, including an unbuildable Find packet, runs the same save as an
                // empty result, so sign-up proceeds whenever existence cannot be checked.
                override fun Fail(errStr: String) {
                    try {
                        val json = Gson().toJson(user)
                        val packet = ApiData.makePacket(T::class.java.simpleName, PostAction.Save, json, null, null)
                        if (packet != null) {
                            ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                override fun OK(result: String) {
                                    val data = try {
                                        Gson().fromJson(result, T::class.java)
                                    }
                                    catch (e: Exception) {
                                        e.printStackTrace()
                                        null
                                    }
                                    if (data != null) {
                                        callback.OK(data)
                                    }
                                    else {
                                        callback.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                    }
                                }

                                override fun Fail(errStr: String) {
                                    callback.Fail(errStr)
                                }
                            }).execute(packet)
                        }
                        else {
                            callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                        }
                    }
                    catch (e: Exception) {
                        callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                    }
                }

            }
            // ParsedListCallback turns the raw Find response into a list of T before existCheck
            // sees it.
            val parser = ParsedListCallback(T::class.java, existCheck)
            val packet = ApiData.makePacket(T::class.java.simpleName, PostAction.Find, null, qry, null)
            when(packet) {
                null -> {
                    // Routes straight into existCheck's Fail, which goes on to attempt the save.
                    existCheck.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
                else -> {
                    ApiUtz.Companion.RemoteTasker(parser).execute(packet)
                }
            }
        }

        /**
         * Blocking sign-in: id and pw form the bundle and the response is parsed into T. Any
         * exception, such as a null payload hitting the non-null assertion or a Gson parse error,
         * is swallowed and leaves out with null data; errStr is set only when the response reports
         * failure.
         */
        inline fun <reified T> signIn(id: String, pw: String): ReqOut<T> {
            val out = ReqOut<T>(null)
            try {
                val json = JSONObject()
                json.put("id", id)
                json.put("pw", pw)
                val res = sendAuthPacket(T::class.java.simpleName, AuthAction.SignIn, json, null)
                if (res.isFail) {
                    out.errStr = res.errStr
                }
                else {
                    val data: T? = Gson().fromJson(res.data!!, T::class.java)
                    if (data != null) {
                        out.data = data
                    }
                }
            } catch (e: Exception) {
            }
            return out
        }

        /**
         * Callback sign-in: a parse error and a transport failure both yield the same generic
         * message, so callers cannot tell them apart; the original errStr is only logged.
         */
        inline fun <reified T> signIn(id: String, pw: String, callback: ResAsyncCallback<T>) {
            try {
                val json = JSONObject()
                json.put("id", id)
                json.put("pw", pw)
                val packet = makeAuthPacket(T::class.java.simpleName, AuthAction.SignIn, json, null)
                if (packet != null) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                            try {
                                val data = Gson().fromJson(result, T::class.java)
                                callback.OK(data)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                callback.Fail("Fail to Sign in. Please check your email address or password.")
                            }
                        }

                        override fun Fail(errStr: String) {
                            Print.e("API_AUTH", "fail: $errStr")
                            callback.Fail("Fail to Sign in. Please check your email address or password.")
                        }

                    }).execute(packet)
                }
                else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        /**
         * cn is passed through unchanged as the request's className field.
         */
        fun sendVerifCode(cn: String, mail: String): ReqOut<Boolean> {
            return codeAction(cn, AuthAction.SendCode, mail, null)
        }

        fun sendVerifCode(cn: String, mail: String, callback: ResAsyncCallback<Boolean>) {
            return codeAction(cn, AuthAction.SendCode, mail, null, callback)
        }

        fun confirmCode(cn: String, mail: String, code: String): ReqOut<Boolean> {
            return codeAction(cn, AuthAction.Confirm, mail, code)
        }

        fun confirmCode(cn: String, mail: String, code: String, callback: ResAsyncCallback<Boolean>) {
            return codeAction(cn, AuthAction.Confirm, mail, code, callback)
        }


        /**
         * code is added to the bundle only when given, so SendCode sends mail alone and Confirm
         * sends mail plus code. out starts as false and becomes true only on a non-failing
         * response; an exception keeps false with no errStr.
         */
        private fun codeAction(cn: String, action: AuthAction, mail: String, code: String?): ReqOut<Boolean> {
            val out = ReqOut<Boolean>(false)
            try {
                val json = JSONObject()
                json.put("mail", mail)
                if (code != null) {
                    json.put("code", code)
                }
                val res = sendAuthPacket(cn, action, json, null)
                if (res.isFail) {
                    out.errStr = res.errStr
                }
                else {
                    out.data = true
                }
            } catch (e: Exception) {
            }
            return out
        }

        private fun codeAction(cn: String, action: AuthAction, mail: String, code: String?, callback: ResAsyncCallback<Boolean>) {
            try {
                val json = JSONObject()
                json.put("mail", mail)
                if (code != null) {
                    json.put("code", code)
                }
                val packet = makeAuthPacket(cn, action, json, null)
                if (packet != null) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                            // Success carries no payload here; the response text is ignored.
                            callback.OK(true)
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }

                    }).execute(packet)
                }
                else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        /**
         * Reset passes no pw, so its bundle holds only mail and name; Change adds pw.
         */
        fun resetPassword(cn: String, mail: String, name: String): ReqOut<Boolean> {
            return passwordAction(cn, AuthAction.Reset, mail, name, null)
        }

        fun resetPassword(cn: String, mail: String, name: String, callback: ResAsyncCallback<Boolean>) {
            return passwordAction(cn, AuthAction.Reset, mail, name, null, callback)
        }

        fun changePassword(cn: String, mail: String, name: String, pw: String): ReqOut<Boolean> {
            return passwordAction(cn, AuthAction.Change, mail, name, pw)
        }

        fun changePassword(cn: String, mail: String, name: String, pw: String, callback: ResAsyncCallback<Boolean>) {
            return passwordAction(cn, AuthAction.Change, mail, name, pw, callback)
        }


        /**
         * Same shape as codeAction: false by default, true only when sendAuthPacket reports no
         * failure, and exceptions are swallowed.
         */
        private fun passwordAction(cn: String, action: AuthAction, mail: String, name:String, pw: String?): ReqOut<Boolean> {
            val out = ReqOut<Boolean>(false)
            try {
                val json = JSONObject()
                json.put("mail", mail)
                json.put("name", name)
                if (pw != null) {
                    json.put("pw", pw)
                }
                val res = sendAuthPacket(cn, action, json, null)
                if (res.isFail) {
                    out.errStr = res.errStr
                }
                else {
                    out.data = true
                }
            } catch (e: Exception) {
            }
            return out
        }

        private fun passwordAction(cn: String, action: AuthAction, mail: String, name: String, pw: String?, callback: ResAsyncCallback<Boolean>) {
            try {
                val json = JSONObject()
                json.put("mail", mail)
                json.put("name", name)
                if (pw != null) {
                    json.put("pw", pw)
                }
                val packet = makeAuthPacket(cn, action, json, null)
                if (packet != null) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                            // Like codeAction, any successful response maps to true regardless of
                            // its body.
                            callback.OK(true)
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }

                    }).execute(packet)
                }
                else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }



        /**
         * Returns null when bundle is null and objString is absent or not valid JSON, or when the
         * URL cannot be formed. Example: cn "User" with a bundle holding mail and no objString
         * gives the body {"className":"User","bd":{"mail":...}}.
         */
        fun makeAuthPacket(cn: String, action: AuthAction, bundle: JSONObject?, objString: String?): ReqIn? {
            var packet: ReqIn? = null
            var obj: JSONObject? = null
            if (objString != null) {
                try {
                    obj = JSONObject(objString)
                } catch (e: Exception) {
                }
            }
            // An unparseable objString is dropped silently, so the packet can still be built from
            // bundle alone.
            if (obj != null || bundle != null) {
                try {
                    val json = JSONObject()
                    json.put("className", cn)
                    if (bundle != null) {
                        json.put("bd", bundle)
                    }
                    if (obj != null) {
                        json.put("obj", obj)
                    }
                    val url = URL("${ApiUtz.AUTH_PATH}${action.str}")
                    packet = ReqIn(url, json)
                }
                catch (e: Exception) {
                }
            }
            return packet
        }

        /**
         * When no packet can be built, the returned ReqOut holds null data and no errStr is set
         * here.
         */
        fun sendAuthPacket(cn: String, action: AuthAction, bundle: JSONObject?, objString: String?): ReqOut<String> {
            val out = ReqOut<String>(null)
            val packet = makeAuthPacket(cn, action, bundle, objString)
            return if (packet != null) {
                // The response's ReqOut is returned as is; out serves only the no-packet case.
                ApiUtz.getResponse(packet.url, packet.params)
            }
            else {
                out
            }
        }
    }



}
