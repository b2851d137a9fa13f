/*
 * Loads History records, keeps a local Couchbase Lite copy of them through CachHelper, and manages
 * the PDF tied to each record. The first load overload runs on its own thread. It reads the cache
 * first, asks the server only for the file names it did not find, saves the server's results back
 * to the cache, and posts the merged list to the Handler's thread. The trainer overload answers
 * from the cache when offline. Online it queries the server with a sort and limit and writes the
 * results to the cache. The student overload only queries the server. Instances can fetch their
 * PDF into cacheDir or delete themselves locally and remotely.
 */
package pelnenix.credo_edu.model

import android.content.Context
import android.os.Handler
import com.couchbase.lite.DataSource
import com.couchbase.lite.Expression
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import com.google.gson.Gson
import pelnenix.cpr_training_self.api.ApiData
import pelnenix.cpr_training_self.api.ApiUtz
import pelnenix.cpr_training_self.api.PostAction
import pelnenix.cpr_training_self.api.ReqOut
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.credo_edu.cloud.CachHelper
import pelnenix.credo_edu.cloud.RemoteData
import pelnenix.credo_edu.cloud.S3Interface
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar

/**
 * A record whose fields are converted through Gson for both the server's JSON and the cache's
 * property maps; objectId doubles as the cache document id.
 */
@Serializable
class History {
    companion object {
        /**
         * Used both as the log tag and as the name handed to CachHelper, so every load and save in
         * this class works on the same local store.
         */
        private const val TAG = "HISTORY"

        /**
         * ids are file names and holder is matched against trainer. The no-argument Handler binds
         * to the caller's thread, which must have a Looper; both OK and Fail are posted back to
         * that thread, while the query, the server call and the cache writes run on the "searchc"
         * thread.
         */
        fun load(context : Context,ids : List<String>,holder : String,callBack : ResAsyncCallback<List<History>>){
            val han = Handler()
            val thread = Thread(object : Runnable{
                override fun run() {
                    /*local search*/
                    val cache = CachHelper(context, TAG,null)
                    val where : Expression? = Expression.property("fileName").`in`(Expression.value(ids)).and(Expression.property("trainer").equalTo(Expression.string(holder)))
                    val lst = mutableListOf<History>()

                    val db = cache.getDataBase()
                    if(db != null){
                        val from = QueryBuilder.select(
                                SelectResult.expression(Meta.id)
                                ,SelectResult.all()).from(DataSource.database(db))

                        // this search uses neither a limit nor an ordering
                        val query : Query = if(where == null) from else from.where(where)

                        try {
                            // Any query error is swallowed, leaving lst with the rows read so far,
                            // so a failed cache read just sends more names to the server.
                            for(r in query.execute()){
                                val key = r.getString("id")
                                // SelectResult.all() nests the document's properties under the
                                // data source name, so the row body is read by cache.DATABASE_NAME,
                                // as a plain map.
                                val rData = r.getDictionary(cache.DATABASE_NAME)?.toMap()
                                if(key != null && rData != null){
                                    // The row map is turned into JSON so Gson can build a History,
                                    // and the document id is written in as objectId to keep the
                                    // object tied to its cache key.
                                    val obj = JSONObject(Gson().toJson(rData))
                                    obj.put("objectId",key)
                                    lst.add(Gson().fromJson(obj.toString(),History::class.java))
                                }
                            }
                        }catch (ee : Exception){
                        }
                        // The handle is closed here and a new one is opened later for writing, so
                        // no database handle stays open across the network call.
                        db.close()
                    }

                    val fromCache = lst.toList()
                    // Cache alone is used only when it returned as many rows as there are ids:
                    // with ids ["a","b"] and both cached, no request is made; with only "a"
                    // cached, "b" goes on to the server.
                    if(fromCache.isNotEmpty() &&fromCache.size == ids.size){

                        val runOn = object : Runnable {
                            override fun run() {
                                callBack.OK(fromCache)
                            }
                        }
                        han.post(runOn)
                        return
                    }
                    val cachedNames = fromCache.map { it.fileName }
                    val missing = ids.filter { !cachedNames.contains(it) }

                    // Builds a query like {"fileName":{"$in":["b"]},"trainer":holder}, so only the
                    // missing names are fetched.
                    val filterId  = JSONObject()
                    filterId.put("\$in",JSONArray(missing))

                    val anyCondition = JSONObject()
                    anyCondition.put(History::fileName.name,filterId)
                    anyCondition.put(History::trainer.name,holder)

                    val response = ReqOut<List<History>>(null)
                    val found = ReqOut<List<History>>(null)
                    // sendPacket returns its result directly, so this call blocks the worker
                    // thread until the server answers.
                    val out = ApiData.sendPacket(History::class.java.simpleName, PostAction.Find, null, anyCondition, null)
                    if(out.isFail){
                        found.errStr = out.errStr
                    }else{
                        val resArr = JSONArray(out.data!!)
                        val remote = mutableListOf<History>()
                        // Each array element is parsed on its own; an element Gson cannot read is
                        // skipped instead of failing the whole load.
                        for(idx in 0 until (resArr.length())){
                            val curObj = resArr.getJSONObject(idx)
                            try {
                                val item = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                if(found.data == null)
                                    found.data = (mutableListOf<History>())
                                remote.add(item)
                            }catch (ee : Exception){
                            }
                        }
                        found.data = remote.filterNotNull()
                    }

                    val fetched = found.data
                    // An empty remote list is copied too, so the cached rows are still returned.
                    if(!found.isFail && fetched != null){
                        response.data = found.data!!
                    }else{
                        response.errStr = found.errStr
                    }

                    if(!response.isFail){
                        val items = response.data!!

                        // Only items with an objectId are cached; items without one are still
                        // returned to the caller, and duplicate ids collapse to the last item in
                        // toMap.
                        val idPairs = mutableListOf<Pair<String, History>>()

                        for(item in items.filter { it.objectId != null }){
                            idPairs.add(Pair(item.objectId!!,item))
                        }
                        val cached = idPairs.toMap()
                        val db1 = cache.getDataBase()
                        if(db1 != null){
                            // cache the loaded histories under their object ids
                            db1.inBatch {
                                for((key, value) in cached){
                                    // The Gson round trip turns the History fields into a property
                                    // map for the document; saving under an existing id replaces
                                    // that cached document.
                                    val props = Gson().fromJson(Gson().toJson(value), Map::class.java) as Map<String, Any?>
                                    db1.save(MutableDocument(key, props))
                                }
                            }
                            db1.close()
                        }
                        // Cached rows come first and fetched rows follow; with saved values 100,
                        // 300 and 200 the sort gives 300, 200, 100, newest first.
                        val sender = fromCache.toMutableList()
                        sender.addAll(response.data!!)

                        if(sender.size > 1){
                            sender.sortByDescending { it.saved }
                        }

                        val runOn = object : Runnable {
                            override fun run() {
                                callBack.OK(sender.toList())
                            }
                        }
                        han.post(runOn)
                    }else{
                        val runOn = object : Runnable {
                            override fun run() {
                                callBack.Fail(response.errStr)
                            }
                        }
                        han.post(runOn)
                    }
                }
            },"searchc")

            thread.start()
        }


        /**
         * lt is an upper bound on saved, in seconds; without it the bound is now, e.g.
         * 1700000000123 ms becomes 1700000000.123. Nothing here starts a thread, so the offline
         * branch queries the cache and runs the callback on the calling thread.
         */
        fun load(context : Context,trainerId : String,lt : Double? = null,callBack : ResAsyncCallback<List<History>>){
            val upTo = lt ?: System.currentTimeMillis().toDouble() / 1000

            // The hint {"sort":{"saved":-1},"limit":10} is sent to the server as options and also
            // read back below to build the local ordering and limit.
            val order = JSONObject()
            order.put("saved",-1)
            val sortHint = JSONObject()
            sortHint.put("sort",order)
            sortHint.put("limit",10)

            val cache = CachHelper(context, TAG,null)
            // The offline branch mirrors the remote query against the cache: same trainer, saved <
            // upTo, same ordering and limit taken from sortHint.
            if(!ApiUtz.isOnline(context)){
                val where : Expression? = Expression.property("trainer").equalTo(Expression.string(trainerId)).and(Expression.property("saved").lessThan(Expression.doubleValue(upTo)))
                val lst = mutableListOf<History>()

                val db = cache.getDataBase()
                if(db != null){
                    val from = QueryBuilder.select(
                            SelectResult.expression(Meta.id)
                            ,SelectResult.all()).from(DataSource.database(db))

                    var limit: Expression? = null
                    var orderBy: Ordering? = null
                    try {
                        // get("limit") yields the Int 10 put above; if the cast failed, limit
                        // would stay null and the query would run without a limit.
                        limit = Expression.intValue((sortHint.get("limit") as Int))
                    }catch (ee : Exception){
                    }

                    try {
                        val sort = sortHint.getJSONObject("sort")
                        // The first key of "sort" is "saved" and its value -1 is negative, so the
                        // cache is ordered by saved descending.
                        val key = sort.keys().next()
                        val ordering = Ordering.property(key)
                        orderBy = if(sort.getInt(key) < 0) ordering.descending() else ordering.ascending()
                    }catch (ee : Exception){
                    }

                    // This picks the builder chain for whichever parts are present; with the hint
                    // above all three are set, so the last branch runs: where, then orderBy, then
                    // limit.
                    val query : Query = if(where == null && limit == null && orderBy == null) from else if(limit == null && orderBy == null) from.where(where!!)
                    else if(where == null && orderBy == null) from.limit(limit!!)
                    else if(where == null && limit== null) from.orderBy(orderBy!!)
                    else if(orderBy==null) from.where(where!!).limit(limit!!)
                    else if(limit==null) from.where(where!!).orderBy(orderBy)
                    else if(where==null) from.orderBy(orderBy).limit(limit)
                    else from.where(where).orderBy(orderBy).limit(limit)

                    try {
                        for(r in query.execute()){
                            val key = r.getString("id")
                            val rData = r.getDictionary(cache.DATABASE_NAME)?.toMap()
                            if(key != null && rData != null){
                                val obj = JSONObject(Gson().toJson(rData))
                                obj.put("objectId",key)
                                lst.add(Gson().fromJson(obj.toString(),History::class.java))
                            }
                        }
                    }catch (ee : Exception){
                    }
                    db.close()
                }
                val lres = lst.toList()
                // While offline an empty cache result is reported as a network failure rather than
                // as an empty list.
                if(lres.isEmpty())
                    callBack.Fail(ApiUtz.ERR_STR_NETFAIL)
                else
                    callBack.OK(lres)
                return
            }
            val savedUpTo = JSONObject()
            // The server condition uses $lte, so a record saved exactly at upTo matches online but
            // not in the offline lessThan query.
            savedUpTo.put("\$lte",upTo)

            val anyCondition = JSONObject()
            anyCondition.put("trainer",trainerId)
            anyCondition.put("saved",savedUpTo)

            // Wraps the caller's callback so that server results are written to the cache before
            // being handed on.
            val call = object : ResAsyncCallback<List<History>>{
                override fun OK(result: List<History>) {
                    val idPairs = mutableListOf<Pair<String, History>>()
                    for(item in result.filter { it.objectId != null }){
                        idPairs.add(Pair(item.objectId!!,item))
                    }
                    val cached = idPairs.toMap()
                    val db = cache.getDataBase()
                    if(db != null){
                        // cache the loaded histories under their object ids
                        db.inBatch {
                            for((key, value) in cached){
                                val props = Gson().fromJson(Gson().toJson(value), Map::class.java) as Map<String, Any?>
                                db.save(MutableDocument(key, props))
                            }
                        }
                        db.close()
                    }
                    callBack.OK(result)
                }

                override fun Fail(errStr: String) {
                    callBack.Fail(errStr)
                }
            }

            // A null packet from makePacket is reported as REQ_FAIL_WRONG_INPUT without any
            // request being sent.
            val request = ApiData.makePacket(
                    History::class.java.simpleName
                    , PostAction.Find
                    , objString = null, qryJson = anyCondition, optionJson = sortHint)
            if(request != null){

                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        // If the response is not a JSON array the outer catch leaves parsed empty,
                        // and OK still receives an empty list instead of Fail.
                        val parsed = mutableListOf<History>()
                        try {
                            val resArr = JSONArray(result)
                            for(idx in 0 until (resArr.length())){
                                val curObj = resArr.getJSONObject(idx)
                                try {
                                    val item = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                    parsed.add(item)
                                }catch (ee : Exception){
                                    ee.printStackTrace()
                                }
                            }
                        }catch (ee : Exception){
                        }

                        val lst = parsed.filterNotNull()


                        call.OK(lst)
                    }
                    override fun Fail(errStr:String){
                        call.Fail(errStr)
                    }
                }).execute(request)
            }else{
                call.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }

        }


        /**
         * Matches on the student id stored in whose; there is no sort, no limit and no cache
         * write, so the caller gets the server list as it was parsed.
         */
        fun load(studentId : String,callBack : ResAsyncCallback<List<History>>){

            val anyCondition = JSONObject()
            anyCondition.put("whose",studentId)

            val call = object : ResAsyncCallback<List<History>>{
                override fun OK(result: List<History>) {
                    callBack.OK(result)
                }

                override fun Fail(errStr: String) {
                    callBack.Fail(errStr)
                }
            }

            val request = ApiData.makePacket(
                    History::class.java.simpleName
                    , PostAction.Find
                    , objString = null, qryJson = anyCondition, optionJson = null)
            if(request != null){

                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(result: String) {
                        val parsed = mutableListOf<History>()
                        try {
                            val resArr = JSONArray(result)
                            for(idx in 0 until (resArr.length())){
                                val curObj = resArr.getJSONObject(idx)
                                try {
                                    val item = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                    parsed.add(item)
                                }catch (ee : Exception){
                                    ee.printStackTrace()
                                }
                            }
                        }catch (ee : Exception){
                        }
                        val lst = parsed.filterNotNull()
                        call.OK(lst)
                    }
                    override fun Fail(errStr:String){
                        call.Fail(errStr)
                    }
                }).execute(request)
            }else{
                call.Fail(ApiUtz.REQ_FAIL_WRONG_INPUT)
            }
        }
    }
    /**
     * Filled from the cache document id or from the server JSON; it keys cache writes and is the
     * only field equals compares.
     */
    var objectId  : String? = null
    var saved : Double = 0.0 // time in seconds since 1970
    var whose : String? = null // id of the student
    var trainer : String? = null // id of the trainer

    /*
       * if fileName not null then filename is expected to have the pattern <timeInSeconds>_<rest>*/
    var fileName: String? = null

    /**
     * The text before the first underscore is read as seconds; the string form of that Double plus
     * "_" is removed from the name and a formatted date is appended. For "12.5_run" the result is
     * "run" plus the date for 12500 ms. No underscore, or one at index 0, gives "Unknown", and a
     * non-numeric prefix throws NumberFormatException.
     */
    val readableName : String
        get(){
            return if(fileName != null){

                var k = fileName!!.indexOfFirst {
                    it.equals('_')
                }

                if(k > 0){
                    var tcur = fileName!!.substring(0,k).toDouble()
                    fileName!!.replace("${tcur}_","") + Utz.convertDateToStrTMS(
                            Calendar.getInstance().apply {
                                timeInMillis = (tcur * 1000).toLong()
                            }.time
                    )
                }else "Unknown"
            }else
            "Unknown"
        }

    /**
     * The PDF lives at cacheDir/<fileName>.pdf. A file already there is passed back at once;
     * otherwise it is downloaded from the remote key pdfs/<fileName>.pdf into that file. The
     * callback gets null when fileName is null, the path leaves cacheDir, or the download reports
     * an error.
     */
    fun loadPdf(context : Context,callBack : (File?) -> Unit){

        if(fileName != null){
            val path = context.cacheDir.path + "/" + this.fileName + ".pdf"
            Print.d(TAG,"cache directory: $path")
            // A fileName such as "../x" resolves outside cacheDir, so cacheFileInside returns null
            // and the callback gets null without touching the disk.
            val cacheFile = cacheFileInside(context, path)
            if(cacheFile == null){
                callBack(null)
                return
            }
            if(cacheFile.exists()){
                callBack(cacheFile)
                Print.d(TAG,"pdf cacahe file exists")

                return
            }
            val remote = RemoteData(context,object : S3Interface {
                override fun onStart() {

                }

                override fun onProgress(progress: Float) {

                }

                override fun onCompleted(file: File?) {
                    callBack(file)
                }

                override fun onError(err: String) {
                    callBack(null)
                }

            })
            remote.download("pdfs/" + this.fileName + ".pdf", cacheFile)

        }else{
            callBack(null)
        }
    }

    fun remove(context : Context,callBack : (String?) -> Unit){
        // remove the local cache first, then the remote object
        if(fileName != null){
            val path = context.cacheDir.path + "/" + this.fileName + ".pdf"
            val cacheFile = cacheFileInside(context, path)
            try {
                // Deletion errors are ignored, so the server record is still removed even when the
                // local file cannot be deleted.
                cacheFile?.delete()
            }catch (ee : Exception){

            }

            val cond = JSONObject()
            cond.put("objectId",this.objectId)
            val cName = History::class.java.simpleName
            // The record is matched by objectId; only after the server confirms the removal is the
            // remote PDF deleted, and callBack(null) then means success while a string means
            // failure.
            ApiData.remove(cName,cond,option = null,callback = object : ResAsyncCallback<Boolean> {

                override fun OK(result: Boolean) {
                    RemoteData.delete("pdfs/" + this@History.fileName + ".pdf")
                    callBack(null)
                    return
                }

                override fun Fail(errStr: String) {
                    callBack(errStr)
                    return
                }
            })
        }else{
            callBack("invalid request format..")
        }
    }

    /**
     * Comparing canonical paths resolves ".." and symbolic links before the check. The added
     * separator rejects siblings such as "cache2" and the cache directory itself, and any I/O or
     * security error yields null.
     */
    private fun cacheFileInside(context : Context, path : String) : File? {
        return try {
            val base = context.cacheDir.canonicalFile
            val f = File(path)
            if(f.canonicalFile.path.startsWith(base.path + File.separator)) f else null
        }catch (ee : Exception){
            null
        }
    }

    /**
     * Two records are equal only when this objectId is non-null and matches the other's; a null or
     * non-History argument makes the cast throw, which is caught and returns false.
     */
    override fun equals(other: Any?): Boolean {
        try {
            if(this.objectId != null && (other as History).objectId == this.objectId)
                return true
        }catch (ee : Exception){

        }
        return false
    }
}
