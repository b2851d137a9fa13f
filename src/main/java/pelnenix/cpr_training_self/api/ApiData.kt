/*
 * Wraps a server's data endpoint in count, find, save, update and remove calls. Each comes in a
 * blocking form that returns a ReqOut and a callback form that reports through ResAsyncCallback.
 * Every call builds the same JSON body: an action name under "cruds" plus optional "obj", "qry"
 * and "additional_condition" parts, posted to ApiUtz.DATA_PATH followed by a table name. Blocking
 * forms go through sendPacket, which waits on ApiUtz.getResponse; callback forms go through
 * makePacket, whose ReqIn is executed by an ApiUtz RemoteTasker that later calls OK or Fail. The
 * generic calls take the table name from the simple name of the reified model class and convert
 * objects with Gson.
 */
package pelnenix.cpr_training_self.api

import com.google.gson.Gson
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * All members live in the companion object, so callers use them like static functions without
 * creating an instance.
 */
class ApiData {
    companion object {
        private const val TAG = "API_DATA"

        //Find the number of TABLE

        fun count(cn: String, qry: JSONObject): ReqOut<Int> {
            // Starts at 0, so a reply whose "result" field is missing or not an int leaves data at
            // 0 with no errStr, because the empty catch below swallows the parse error.
            val res = ReqOut<Int>(0)

            // Only qry is sent and no obj; sendPacket builds a request whenever qry is non-null,
            // which the parameter type guarantees.
            val rst = sendPacket(cn, PostAction.Count, null, qry, null)
            if (!rst.isFail) {
                try {
                    val jo = JSONObject(rst.data!!)
                    res.data = jo.getInt("result")
                } catch (e: Exception) {
                }
            } else {
                res.errStr = rst.errStr
            }
            return res
        }

        /**
         * Unlike the blocking count, a reply without an int "result" is reported to Fail as the
         * exception text instead of as 0.
         */
        fun count(cn: String, qry: JSONObject, callback: ResAsyncCallback<Int>) {
            val input = makePacket(cn, PostAction.Count, null, qry, null)
            if (null != input) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        try {
                            callback.OK(JSONObject(result).getInt("result"))
                        } catch (e: Exception) {
                            callback.Fail(e.toString())
                        }
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(input)
            } else {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Find One Object of TABLE
        inline fun <reified T> findOne(qry: JSONObject, option: JSONObject?): ReqOut<T> {
            // The table is the simple class name of T, so for a model class named User the request
            // goes to DATA_PATH + "User"; renaming the class changes the endpoint.
            val resFinal = ReqOut<T>(null)
            val res2 = ReqOut<List<T>>(null)

            val cn = T::class.java.simpleName
            val res0 = sendPacket(cn, PostAction.Find, null, qry, option)
            if (!res0.isFail) {
                val list = mutableListOf<T>()
                // Each array element is converted on its own, and elements Gson cannot map are
                // skipped by the empty catch, so a reply of three objects with one malformed
                // yields two items.
                val array = JSONArray(res0.data!!)
                for (i in 0 until array.length()) {
                    val jo = array.getJSONObject(i)
                    try {
                        val item = Gson().fromJson<T>(jo.toString(), T::class.java)
                        if (null == res2.data) {
                            res2.data = mutableListOf()
                        }
                        list.add(item)
                    } catch (e: Exception) {
                    }
                }
                // filterNotNull drops any null Gson results, so the list holds only converted
                // objects.
                res2.data = list.filterNotNull()
            } else {
                res2.errStr = res0.errStr
            }
            // A successful reply with an empty array set no errStr, so the caller gets null data
            // and an errStr copied from res2, which was only filled on a failed request.
            if (!res2.isFail && res2.data?.isNotEmpty() == true) {
                // Only the first converted object is returned; the rest of the list is dropped.
                resFinal.data = res2.data!!.first()!!
            } else {
                resFinal.errStr = res2.errStr
            }
            return resFinal
        }

        /**
         * Same request and parsing as findOne, but returns the whole list; a reply of [] ends with
         * null data rather than an empty list.
         */
        inline fun <reified T> find(qry: JSONObject, option: JSONObject?): ReqOut<List<T>> {
            val resFinal = ReqOut<List<T>>(null)
            val res2 = ReqOut<List<T>>(null)

            val cn = T::class.java.simpleName
            val res0 = sendPacket(cn, PostAction.Find, null, qry, option)
            if (!res0.isFail) {
                val list = mutableListOf<T>()
                val array = JSONArray(res0.data!!)
                for (i in 0 until array.length()) {
                    val jo = array.getJSONObject(i)
                    try {
                        val item = Gson().fromJson<T>(jo.toString(), T::class.java)
                        if (null == res2.data) {
                            res2.data = mutableListOf()
                        }
                        list.add(item)
                    } catch (e: Exception) {
                    }
                }
                res2.data = list.filterNotNull()
            } else {
                res2.errStr = res0.errStr
            }
            if (!res2.isFail && res2.data?.isNotEmpty() == true) {
                resFinal.data = res2.data
            } else {
                resFinal.errStr = res2.errStr
            }
            return resFinal
        }

        /**
         * Differs from find only in the last step: the parsed list is returned even when empty, so
         * a reply of [] gives data as an empty list instead of null.
         */
        inline fun <reified T> findAction(qry: JSONObject, option: JSONObject?): ReqOut<List<T>> {
            val res = ReqOut<List<T>>(null)

            val cn = T::class.java.simpleName
            val rst = sendPacket(cn, PostAction.Find, null, qry, option)
            if (!rst.isFail) {
                val list = mutableListOf<T>()
                val array = JSONArray(rst.data!!)
                for (i in 0 until array.length()) {
                    val jo = array.getJSONObject(i)
                    try {
                        val item = Gson().fromJson<T>(jo.toString(), T::class.java)
                        if (null == res.data) {
                            res.data = mutableListOf()
                        }
                        list.add(item)
                    } catch (e: Exception) {
                    }
                }
                res.data = list.filterNotNull()
            } else {
                res.errStr = rst.errStr
            }
            return res
        }

        /**
         * The reply is parsed into a list and routed through cb, so an empty result becomes
         * Fail("No data found") rather than an OK with nothing to pass on.
         */
        inline fun <reified T> findOne(
                qry: JSONObject,
                option: JSONObject?,
                callback: ResAsyncCallback<T>
        ) {
            // Hands only the first found object on to the caller
            val cb = object : ResAsyncCallback<List<T>> {
                override fun OK(result: List<T>) {
                    if (result.isNotEmpty()) {
                        callback.OK(result.first())
                    } else {
                        callback.Fail("No data found")
                    }
                }

                override fun Fail(errStr: String) {
                    callback.Fail(errStr)
                }
            }
            val cn = T::class.java.simpleName
            val data = makePacket(cn, PostAction.Find, null, qry, option)
            if (null != data) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        val opRet = mutableListOf<T>()

                        try {
                            // If the whole reply is not a JSON array, the outer catch leaves opRet
                            // empty and that empty list still goes through cb.OK, ending in "No
                            // data found".
                            val array = JSONArray(result)
                            for (i in 0 until array.length()) {
                                val jo = array.getJSONObject(i)
                                try {
                                    opRet.add(Gson().fromJson<T>(jo.toString(), T::class.java))
                                } catch (e: Exception) {
                                    // A single element that Gson cannot map is printed and
                                    // skipped; the remaining elements are still returned.
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                        }

                        cb.OK(opRet.filterNotNull())
                    }

                    override fun Fail(errStr: String) {
                        cb.Fail(errStr)
                    }
                }).execute(data)
            } else {
                cb.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        /**
         * A reply that is not a JSON array reaches callback.OK as an empty list, not Fail; Fail is
         * reached only through RemoteTasker's own Fail or a null packet.
         */
        inline fun <reified T> find(
                qry: JSONObject,
                option: JSONObject?,
                callback: ResAsyncCallback<List<T>>
        ) {
            val cn = T::class.java.simpleName
            val data = makePacket(cn, PostAction.Find, null, qry, option)
            if (null != data) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        val opRet = mutableListOf<T>()

                        try {
                            val array = JSONArray(result)
                            for (i in 0 until array.length()) {
                                val jo = array.getJSONObject(i)
                                try {
                                    opRet.add(Gson().fromJson<T>(jo.toString(), T::class.java))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                        }

                        callback.OK(opRet.filterNotNull())
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(data)
            } else {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        /**
         * Same steps as the callback find; both report an empty result through OK with an empty
         * list.
         */
        inline fun <reified T> findAction(
                qry: JSONObject,
                option: JSONObject?,
                callback: ResAsyncCallback<List<T>>
        ) {
            val cn = T::class.java.simpleName
            val data = makePacket(cn, PostAction.Find, null, qry, option)
            if (null != data) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        val opRet = mutableListOf<T>()

                        try {
                            val array = JSONArray(result)
                            for (i in 0 until array.length()) {
                                val jo = array.getJSONObject(i)
                                try {
                                    opRet.add(Gson().fromJson<T>(jo.toString(), T::class.java))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                        }

                        callback.OK(opRet.filterNotNull())
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(data)
            } else {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Save the object into database server.
        inline fun <reified T> save(obj: T): ReqOut<T> {
            // Any exception is swallowed, leaving data null and errStr untouched. One example is a
            // null obj: Gson writes it as "null", which the JSONObject in sendPacket rejects.
            val res = ReqOut<T>(null)
            try {
                // obj is turned into Gson text and then reparsed into a JSONObject inside
                // sendPacket, so it has to serialize to a JSON object.
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val resData = sendPacket(cn, PostAction.Save, objData, null, null)
                if (resData.isFail) {
                    res.errStr = resData.errStr
                } else {
                    // The reply text is parsed back into T and returned as the result object.
                    res.data = Gson().fromJson<T>(resData.data!!, T::class.java)
                }
            } catch (e: Exception) {
                //Nothing
            }
            return res
        }

        /**
         * Errors while serializing obj or building the packet are caught by the outer try and
         * reported as REQ_FAIL_WRONG_INPUT.
         */
        inline fun <reified T> save(obj: T, callback: ResAsyncCallback<T>) {
            try {
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val data = makePacket(cn, PostAction.Save, objData, null, null)
                if (null != data) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                            // This runs later through RemoteTasker, outside the surrounding try,
                            // so a reply that does not parse is turned into Fail here.
                            val parsed = try { Gson().fromJson<T>(result, T::class.java) } catch (e: Exception) { null }
                            if (parsed != null) callback.OK(parsed) else callback.Fail(ApiUtz.REQ_FAIL_ERR_STR)
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }
                    }).execute(data)
                } else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Update a single Object
        inline fun <reified T> update(obj: T): ReqOut<Boolean> {
            // Sends the same Save action as save, but ignores the reply body and reports success
            // only as data = true; a swallowed exception leaves data false.
            val res = ReqOut<Boolean>(false)
            try {
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val resData = sendPacket(cn, PostAction.Save, objData, null, null)
                if (resData.isFail) {
                    res.errStr = resData.errStr
                } else {
                    res.data = true
                }
            } catch (e: Exception) {
                //Nothing
            }
            return res
        }

        inline fun <reified T> update(obj: T, callback: ResAsyncCallback<Boolean>) {
            try {
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val data = makePacket(cn, PostAction.Save, objData, null, null)
                if (null != data) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        // Any successful reply counts as success; its content is not read.
                        override fun OK(result: String) {
                            callback.OK(true)
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }
                    }).execute(data)
                } else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Update all objects of a condition
        fun update(cn: String, qry: JSONObject, option: JSONObject?): ReqOut<Boolean> {
            // Sends Save with a query and no object; option goes under additional_condition, and
            // any successful reply sets data to true.
            val rst = ReqOut<Boolean>(false)
            val rst2 = sendPacket(cn, PostAction.Save, null, qry, option)
            if (rst2.isFail) {
                rst.errStr = rst2.errStr
            } else {
                rst.data = true
            }
            return rst
        }

        /**
         * Callback form of the condition update; OK(true) is sent for any successful reply.
         */
        fun update(cn: String, qry: JSONObject, option: JSONObject?, callback: ResAsyncCallback<Boolean>) {
            val input = makePacket(cn, PostAction.Save, null, qry, option)
            if (null != input) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        callback.OK(true)
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(input)
            } else {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Remove an Object of TABLE
        inline fun <reified T> remove(obj: T): ReqOut<Boolean> {
            // Same shape as update(obj) but with PostAction.Remove; an exception caught here
            // leaves data false.
            val res = ReqOut<Boolean>(false)
            try {
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val resData = sendPacket(cn, PostAction.Remove, objData, null, null)
                if (resData.isFail) {
                    res.errStr = resData.errStr
                } else {
                    res.data = true
                }
            } catch (e: Exception) {
                //Nothing
            }
            return res
        }

        /**
         * Reports OK(true) on any successful reply; serialization or packet errors become
         * REQ_FAIL_WRONG_INPUT.
         */
        inline fun <reified T> remove(obj: T, callback: ResAsyncCallback<Boolean>) {
            try {
                val objData = Gson().toJson(obj)
                val cn = T::class.java.simpleName
                val data = makePacket(cn, PostAction.Remove, objData, null, null)
                if (null != data) {
                    ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                        override fun OK(result: String) {
                            callback.OK(true)
                        }

                        override fun Fail(errStr: String) {
                            callback.Fail(errStr)
                        }
                    }).execute(data)
                } else {
                    callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
                }
            } catch (e: Exception) {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Remove all objects of a condition
        fun remove(cn: String, qry: JSONObject, option: JSONObject?): ReqOut<Boolean> {
            // Deletes by condition: qry goes under "qry" and option under "additional_condition",
            // with no obj.
            val rst = ReqOut<Boolean>(false)
            val rst2 = sendPacket(cn, PostAction.Remove, null, qry, option)
            if (rst2.isFail) {
                rst.errStr = rst2.errStr
            } else {
                rst.data = true
            }
            return rst
        }

        /**
         * Callback form of the condition remove; the reply content is ignored and success is
         * OK(true).
         */
        fun remove(cn: String, qry: JSONObject, option: JSONObject?, callback: ResAsyncCallback<Boolean>) {
            val input = makePacket(cn, PostAction.Remove, null, qry, option)
            if (null != input) {
                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        callback.OK(true)
                    }

                    override fun Fail(errStr: String) {
                        callback.Fail(errStr)
                    }
                }).execute(input)
            } else {
                callback.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }

        //Setup the input parameters of API
        fun makePacket(cn: String, method: PostAction, objString: String?, qryJson: JSONObject?, optionJson: JSONObject?): ReqIn? {
            // Builds the body without sending it. It returns null when neither objString nor
            // qryJson is given, so the callback wrappers report REQ_FAIL_WRONG_INPUT instead of
            // posting a request with only "cruds".
            var res: ReqIn? = null

            val objJson = if (null != objString) {
                // JSONObject throws on text that is not a JSON object, such as a serialized list
                // or "null"; callers that pass Gson text wrap the call in a try.
                JSONObject(objString)
            } else {
                null
            }

            if (null != objJson || null != qryJson) {
                val body = JSONObject()
                // Example: Remove with qry {"id":5} and no option gives a body holding Remove's
                // str under "cruds" and {"id":5} under "qry".
                body.put("cruds", method.str)
                if (null != objJson) {
                    body.put("obj", objJson)
                }

                if (null != qryJson) {
                    body.put("qry", qryJson)
                }

                if(null != optionJson) {
                    body.put("additional_condition", optionJson)
                }

                // DATA_PATH is joined directly to the table name with no separator added, so any
                // separator the URL needs has to end DATA_PATH.
                val url = URL("${ApiUtz.DATA_PATH}$cn")
                res = ReqIn(url, body)
            }
            return res
        }

        /**
         * Builds the same body as makePacket and posts it through ApiUtz.getResponse, waiting for
         * its result. When both obj and qry are null it returns the initial ReqOut(null) without
         * sending anything.
         */
        fun sendPacket(cn: String, method: PostAction, objString: String?, qryJson: JSONObject?, optionJson: JSONObject?): ReqOut<String> {
            var res = ReqOut<String>(null)

            val objJson = if (null != objString) {
                JSONObject(objString)
            } else {
                null
            }

            if (null != objJson || null != qryJson) {
                val body = JSONObject()
                body.put("cruds", method.str)
                if (null != objJson) {
                    body.put("obj", objJson)
                }

                if (null != qryJson) {
                    body.put("qry", qryJson)
                }

                if (null != optionJson) {
                    body.put("additional_condition", optionJson)
                }

                val url = URL("${ApiUtz.DATA_PATH}$cn")
                res = ApiUtz.getResponse(url, body)
            }
            return res
        }
    }
}
