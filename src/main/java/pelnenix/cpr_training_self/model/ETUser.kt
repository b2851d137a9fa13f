/*
 * ETUser holds one account's fields, keeps a copy in private SharedPreferences, and runs account
 * actions against a remote backend through ApiData, ApiAuth and ApiUtz.RemoteTasker, reporting
 * every outcome through a ResAsyncCallback. Sign-up sends a Find packet to look the mail up, then
 * a Save packet, and on success marks the returned user signed in, stores it, and hands its
 * objectId to MyFirebaseInstanceIDService before calling handleToken. Sign-in sends mail and
 * password as an auth packet and stores the returned user the same way. Each request names its
 * target with ETUser::class.java.simpleName, that is "ETUser".
 */
package pelnenix.cpr_training_self.model

import android.content.Context
import com.google.gson.Gson
import pelnenix.credo_edu.model.Student
import pelnenix.cpr_training_self.api.ApiAuth
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.AuthAction
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.service.MyFirebaseInstanceIDService
import pelnenix.cpr_training_self.utils.Print
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONArray
import org.json.JSONObject

@Serializable
class ETUser {
    var objectId: String? = null
    var name: String? = null
    var mail: String? = null
    var password: String? = null
    var isVerified: Boolean = false
    /**
     * Set true only after a successful sign-up or sign-in and cleared by signOut; it is never
     * written to preferences, so a user rebuilt by getLocalUser starts with false and isIn fails
     * until isLogin is set again.
     */
    @Transient var isLogin: Boolean = false
    /**
     * Nullable, but saveLocal stores null as false under "isTr".
     */
    @Transient var isTrainer: Boolean? = false

    /**
     * Writes to the preferences file named TAG; on Android, putString with null removes that key,
     * so null fields leave no entry, and commit writes synchronously before returning.
     */
    fun saveLocal(context: Context){
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("objectId", this.objectId)
        editor.putString("name", this.name)
        editor.putString("mail", this.mail)
        // The password is kept in memory only: none is left in the preferences.
        editor.remove("password")
        editor.putBoolean("isVerified", this.isVerified)
        editor.putBoolean("isTr", this.isTrainer?:false)
        editor.commit()
    }

    companion object {
        /**
         * Used as the preferences file name by saveLocal, getLocalUser and signOut, so all three
         * share one store.
         */
        private const val TAG = "ET_USER"

        /**
         * Missing keys come back as null or false, and isLogin keeps its default false; as a side
         * effect the stored objectId, even when null, is passed to MyFirebaseInstanceIDService
         * before handleToken runs.
         */
        fun getLocalUser(context: Context) : ETUser{
            val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val tmp = ETUser()
            tmp.objectId = sp.getString("objectId", null)
            tmp.name = sp.getString("name", null)
            tmp.mail = sp.getString("mail", null)
            tmp.password = sp.getString("password", null)
            tmp.isVerified = sp.getBoolean("isVerified", false)
            tmp.isTrainer = sp.getBoolean("isTr", false)

            MyFirebaseInstanceIDService.userId = tmp.objectId
            MyFirebaseInstanceIDService.handleToken()
            return tmp
        }

        /**
         * The flow runs mail lookup, then existCheck, then the Save request, then callback2, and
         * callback receives only callback2's result.
         */
        fun signUp(u: ETUser, context: Context, callback: ResAsyncCallback<ETUser>){
            val wc = JSONObject()
            wc.put("mail", u.mail)

            // final result: keep the new user signed in locally
            val callback2 = object : ResAsyncCallback<ETUser> {
                override fun OK(r: ETUser) {
                    // The returned user takes the password from u, so the object handed to the
                    // caller carries the password that was submitted.
                    r.password = u.password
                    r.isLogin = true
                    r.saveLocal(context)
                    // The userId is set before handleToken, in the same order getLocalUser uses.
                    MyFirebaseInstanceIDService.userId = r.objectId
                    MyFirebaseInstanceIDService.handleToken()
                    callback.OK(r)
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            }

            // result of the mail check: create the new user unless the mail is taken
            val existCheck = object : ResAsyncCallback<Any?> {
                override fun OK(r: Any?) {
                    // r is the first parsed match from the Find request; any non-null value means
                    // the mail is already taken and no Save is sent.
                    if(r != null){
                        callback2.Fail("User already exists with given email addres...")
                    }else{
                        try {
                            val content = Gson().toJson(u)
                            // A Save packet carries the Gson JSON of u as content, with no
                            // where-clause.
                            val req = ApiData.makePacket(ETUser::class.java.simpleName, PostAction.Save, content, null, null)
                            if (req != null) {
                                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                    override fun OK(r: String) {
                                        var tmp: ETUser? = null
                                        try {
                                            // The response is read as a single ETUser; a parse
                                            // error leaves tmp null and is reported as
                                            // REQ_FAIL_ERR_STR.
                                            tmp = Gson().fromJson(r, ETUser::class.java)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        if (tmp == null) {
                                            callback2.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                        } else {
                                            callback2.OK(tmp)
                                        }
                                    }

                                    override fun Fail(errStr: String) {
                                        callback2.Fail(errStr)
                                    }

                                }).execute(req)
                            } else {
                                callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                            }
                        }catch (e: Exception) { callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT) }
                    }
                }

                // When the mail lookup itself fails, from a network error or a null Find packet,
                // the same Save request is still sent, so a failed check does not stop sign-up.
                override fun Fail(errStr: String) {
                    try {
                        val content = Gson().toJson(u)
                        val req = ApiData.makePacket(ETUser::class.java.simpleName, PostAction.Save, content, null, null)
                        if (req != null) {
                            ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                                override fun OK(r: String) {
                                    var tmp: ETUser? = null
                                    try {
                                        tmp = Gson().fromJson(r, ETUser::class.java)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    if (tmp == null) {
                                        callback2.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                                    } else {
                                        callback2.OK(tmp!!)
                                    }
                                }

                                override fun Fail(errStr: String) {
                                    callback2.Fail(errStr)
                                }

                            }).execute(req)
                        } else {
                            callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                        }
                    }catch (e: Exception) { callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT) }
                }
            }

            // check the mail first
            val req = ApiData.makePacket(ETUser::class.java.simpleName, PostAction.Find, null, wc, null)
            if(req != null){
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String>{
                    override fun OK(r: String) {
                        val list = ArrayList<ETUser>()

                        // parse the result
                        try {
                            // The response must be a JSON array; otherwise the outer catch leaves
                            // the list empty. For example, "[{bad},{valid user}]" skips the first
                            // entry and yields the second, while "{}" yields no entries, so
                            // existCheck receives null and Save proceeds.
                            val c = JSONArray(r)
                            val size = c.length()
                            for (i in 0 until size) {
                                val obj = c.getJSONObject(i)
                                try {
                                    val t: ETUser = Gson().fromJson(obj.toString(), ETUser::class.java)
                                    list.add(t)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (e: Exception) {

                        }

                        // hand over the first match, or null when the mail is not taken yet
                        existCheck.OK(list.firstOrNull())
                    }

                    override fun Fail(errStr: String) {
                        existCheck.Fail(errStr)
                    }

                }).execute(req)
            }else{
                existCheck.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        /**
         * The call goes straight to ApiAuth with the class name as target; the outcome arrives
         * only through callback.
         */
        fun requestResetPassword(mail: String, name: String, callback: ResAsyncCallback<Boolean>){
            ApiAuth.resetPassword(ETUser::class.java.simpleName, mail, name, callback)
        }
    }

    /**
     * The callback reports only the ETUser update; the Student update runs on its own thread with
     * no callback, so its outcome is not reported.
     */
    fun changeUserName(context: Context, nm: String, callback: ResAsyncCallback<Boolean>) {
        // objectId is copied to a local val so Kotlin can smart-cast the mutable property to
        // non-null inside the branch and the thread.
        val objectId = this.objectId
        if(objectId != null) {
            val wc = JSONObject()
            wc.put("objectId", objectId)

            val update = JSONObject()
            update.put("name", nm)

            // update user
            ApiData.update(ETUser::class.java.simpleName, wc, update, callback)

            // update student
            Thread {
                val wc2 = JSONObject()
                // Student records are matched by uid equal to this user's objectId, and their unm
                // field takes the new name.
                wc2.put("uid", objectId)

                val update2 = JSONObject()
                update2.put("unm", nm)
                ApiData.update(Student::class.java.simpleName, wc2, update2)
            }.start()
        }else {
            callback.Fail("Fail..")
        }
    }

    /**
     * This removes the server record matching objectId; only when the server reports true are the
     * fields blanked and rewritten, which removes the string keys and stores false for both flags.
     */
    fun clearLocal(context: Context, callback: ResAsyncCallback<Boolean>) {
        if(this.objectId != null) {
            val wc = JSONObject()
            wc.put("objectId", this.objectId)

            // remove user
            ApiData.remove(ETUser::class.java.simpleName, wc, null, object: ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {
                    if (result) {
                        this@ETUser.objectId = null
                        this@ETUser.name = null
                        this@ETUser.mail = null
                        this@ETUser.password = null
                        this@ETUser.isVerified = false
                        this@ETUser.isTrainer = false
                        this@ETUser.saveLocal(context)
                    }
                    // The caller receives the server's result even when it is false and nothing
                    // was cleared.
                    callback.OK(result)
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            })

        }else {
            callback.Fail(ApiUtz.REQ_FAIL_ERR_STR)
        }
    }

    fun isIn(): Boolean {
        // All four must hold; for example, a user from getLocalUser with objectId, mail and name
        // set still returns false because isLogin is false.
        if(this.isLogin && this.objectId != null && this.mail != null && this.name != null){
            return true
        }else {
            return false
        }
    }

    fun signIn(context: Context, callback: ResAsyncCallback<ETUser>){
        // keeps the signed-in user locally, its password in memory only
        val callback2 = object : ResAsyncCallback<ETUser> {
            override fun OK(r: ETUser) {
                // The non-null assertion holds because the request is sent only after the check at
                // the start of the try block finds password non-null.
                r.password = this@ETUser.password!!
                r.isLogin = true
                r.saveLocal(context)
                callback.OK(r)
            }

            override fun Fail(errStr: String) {
                callback.Fail(errStr)
            }
        }

        try {
            if (this.mail != null && this.password != null) {
                val content = JSONObject()
                content.put("id", this.mail)
                content.put("pw", this.password)

                val req = ApiAuth.makeAuthPacket(ETUser::class.java.simpleName, AuthAction.SignIn, content, null)
                if (req != null) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(r: String) {
                            var tmp: ETUser? = null
                            try {
                                // Any exception while parsing or inside callback2.OK, including
                                // one raised by the caller's callback, is caught and reported as a
                                // sign-in failure.
                                tmp = Gson().fromJson(r, ETUser::class.java)
                                callback2.OK(tmp)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                callback2.Fail("Fail to Sign in. Please check your email address or password.")
                            }
                        }

                        // The server's error text is logged, but the caller receives a fixed
                        // message instead.
                        override fun Fail(errStr: String) {
                            Print.e("API_AUTH", "fail: " + errStr)
                            callback2.Fail("Fail to Sign in. Please check your email address or password.")
                        }

                    }).execute(req)
                } else {
                    callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } else {
                callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }

        } catch (e: Exception) {
            callback2.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
        }
    }

    /**
     * objectId and mail stay both in memory and in preferences, so getLocalUser still returns them
     * after sign-out, but isIn returns false.
     */
    fun signOut(context: Context){
        this.isLogin = false
        this.name = null
        this.password = null
        val sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        sp.edit().remove("password").commit()
    }

    /**
     * The remote removal's result is ignored, and signOut runs at once without waiting for it,
     * whether or not objectId was set.
     */
    fun deleteAccount(context: Context) {
        if(this.objectId != null) {
            val wc = JSONObject()
            wc.put("objectId", this.objectId)

            // remove user
            ApiData.remove(ETUser::class.java.simpleName, wc, null, object: ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {}
                override fun Fail(errStr: String) {}
            })
        }
        this.signOut(context)
    }

    /**
     * With no callback, a null mail means nothing is sent and nothing is reported.
     */
    fun requestVerificationCode() {
        if(this.mail != null) {
            ApiAuth.sendVerifCode(ETUser::class.java.simpleName, this.mail!!)
        }
    }

    fun requestVerificationCode(callback: ResAsyncCallback<Boolean>) {
        if(this.mail != null) {
            ApiAuth.sendVerifCode(ETUser::class.java.simpleName, this.mail!!, callback)
        }else{
            // A null mail is reported as wrong input, and no request is sent.
            callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
        }
    }

    fun confirmCode(code: String, context: Context, callback: ResAsyncCallback<Boolean>) {
        if(this.mail != null) {
            ApiAuth.confirmCode(ETUser::class.java.simpleName, this.mail!!, code, object: ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {
                    // isVerified takes the result even when it is false, so a rejected code clears
                    // an earlier verification, and the new value is stored.
                    this@ETUser.isVerified = result
                    this@ETUser.saveLocal(context)
                    callback.OK(result)
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            })
        }else{
            callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
        }
    }

    fun changePassword(npw: String, context: Context, callback: ResAsyncCallback<Boolean>) {
        if(this.mail != null && this.name != null) {
            // The server identifies the account by mail and name, so both must be set before any
            // request is sent.
            ApiAuth.changePassword(ETUser::class.java.simpleName, this.mail!!, this.name!!, npw, object: ResAsyncCallback<Boolean> {
                override fun OK(result: Boolean) {
                    if(result){
                        // The new password is kept in memory only, because saveLocal leaves
                        // passwords out of preferences.
                        this@ETUser.password = npw
                        this@ETUser.saveLocal(context)
                    }
                    callback.OK(result)
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            })
        }else{
            callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
        }
    }
}
