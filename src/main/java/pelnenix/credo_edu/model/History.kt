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

@Serializable
class History {
    companion object {
        private const val TAG = "HISTORY"

        /**
         * Runs on a background thread named "searchc". The local cache is checked first, and only
         * ids it lacks are requested from the server; results are posted back through the Handler.
         */
        fun load(context : Context,ids : List<String>,holder : String,callBack : ResAsyncCallback<List<History>>){
            // Handler() binds to the calling thread's Looper, so this load must be started from a
            // thread that has one, and every callback runs on that thread.
            val han = Handler()
            val thread = Thread(object : Runnable{
                override fun run() {
                    /*local search*/
                    val tt = CachHelper(context, TAG,null)
                    val opt : Expression? = Expression.property("fileName").`in`(Expression.value(ids)).and(Expression.property("trainer").equalTo(Expression.string(holder)))
                    val lst = mutableListOf<History>()

                    val db = tt.getDataBase()
                    if(db != null){
                        val from = QueryBuilder.select(
                                SelectResult.expression(Meta.id)
                                ,SelectResult.all()).from(DataSource.database(db))

                        // this search uses neither a limit nor an ordering
                        val oqueryy0 : Query = if(opt == null) from else from.where(opt)

                        try {
                            for(r in oqueryy0.execute()){
                                // Meta.id is returned under the key "id".
                                val key = r.getString("id")
                                // SelectResult.all() nests the document's properties under the
                                // data source name, so the row body is read by tt.DATABASE_NAME,
                                // as a plain map.
                                val rData = r.getDictionary(tt.DATABASE_NAME)?.toMap()
                                if(key != null && rData != null){
                                    val ss = Gson().toJson(rData)
                                    val obj00 = JSONObject(ss)
                                    // The document id becomes objectId, matching the key under
                                    // which histories are saved below.
                                    obj00.put("objectId",key)
                                    val ki = Gson().fromJson(obj00.toString(),History::class.java)
                                    lst.add(ki)
                                }
                            }
                        }catch (ee : Exception){
                        }
                        db.close()
                    }

                    val cs = lst.toList()
                    // The cache is used alone only when it returned exactly as many rows as ids
                    // were asked for; an empty id list always goes on to the remote request.
                    if(cs.isNotEmpty() &&cs.size == ids.size){

                        val runOn = object : Runnable {
                            override fun run() {
                                callBack.OK(cs)
                            }
                        }
                        han.post(runOn)
                        return
                    }
                    val willLoad = cs.map { it.fileName }
                    // Only ids whose fileName was not found locally are sent in the remote filter.
                    val et = ids.filter { !willLoad.contains(it) }

                    val filterId  = JSONObject()
                    filterId.put("\$in",JSONArray(et))

                    val anyCondition = JSONObject()
                    anyCondition.put(History::fileName.name,filterId)
                    anyCondition.put(History::trainer.name,holder)

                    val response = ReqOut<List<History>>(null)
                    val res1 = ReqOut<List<History>>(null)
                    val res0 = ApiData.sendPacket(History::class.java.simpleName, PostAction.Find, null, anyCondition, null)
                    if(res0.isFail){
                        res1.errStr = res0.errStr
                    }else{
                        val das0 = JSONArray(res0.data!!)
                        var curObj : JSONObject? = null
                        val remote = mutableListOf<History>()
                        for(xx1 in 0 until (das0.length())){
                            curObj = das0.getJSONObject(xx1)
                            try {
                                val userItem = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                if(res1.data == null)
                                    res1.data = (mutableListOf<History>())
                                remote.add(userItem)
                            }catch (ee : Exception){
                            }
                        }
                        res1.data = remote.filterNotNull()
                    }

                    val fetched = res1.data
                    // An empty remote list is copied too, so the cached rows are still returned.
                    if(!res1.isFail && fetched != null){
                        response.data = res1.data!!
                    }else{
                        response.errStr = res1.errStr
                    }

                    if(!response.isFail){
                        val items = response.data!!

                        val fonFind = mutableListOf<Pair<String, History>>()

                        // Items without an objectId are not cached but are still returned in
                        // sender.
                        for(curQuizValue in items.filter { it.objectId != null }){
                            fonFind.add(Pair(curQuizValue.objectId!!,curQuizValue))
                        }
                        val cached = fonFind.toMap()
                        val db1 = tt.getDataBase()
                        if(db1 != null){
                            // cache the loaded histories under their object ids
                            db1.inBatch {
                                for((key, value) in cached){
                                    val props = Gson().fromJson(Gson().toJson(value), Map::class.java) as Map<String, Any?>
                                    db1.save(MutableDocument(key, props))
                                }
                            }
                            db1.close()
                        }
                        // Cached rows and fetched rows are merged, newest saved first.
                        val sender = cs.toMutableList()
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
                                callBack.Fail(response.errStr!!)
                            }
                        }
                        han.post(runOn)
                    }
                }
            },"searchc")

            thread.start()
        }


        /**
         * Pages a trainer's histories older than lt, ten at a time, newest first. When offline,
         * the callback is invoked synchronously from the cache; online it goes through
         * RemoteTasker.
         */
        fun load(context : Context,trainerId : String,lt : Double? = null,callBack : ResAsyncCallback<List<History>>){
            // lt defaults to now in seconds, e.g. 1500 ms becomes 1.5.
            val ll = lt ?: System.currentTimeMillis().toDouble() / 1000

            val mutMap = JSONObject()
            // -1 asks for descending order on saved.
            mutMap.put("saved",-1)
            val sortHint = JSONObject()
            sortHint.put("sort",mutMap)
            sortHint.put("limit",10)

            val tt = CachHelper(context, TAG,null)
            // The offline branch mirrors the remote query against the cache: same trainer, saved <
            // ll, same ordering and limit taken from sortHint.
            if(!ApiUtz.isOnline(context)){
                val opt : Expression? = Expression.property("trainer").equalTo(Expression.string(trainerId)).and(Expression.property("saved").lessThan(Expression.doubleValue(ll)))
                val lst = mutableListOf<History>()

                val db = tt.getDataBase()
                if(db != null){
                    val from = QueryBuilder.select(
                            SelectResult.expression(Meta.id)
                            ,SelectResult.all()).from(DataSource.database(db))

                    var olimit: Expression? = null
                    var ooder: Ordering? = null
                    try {
                        val limits : Expression = Expression.intValue((sortHint.get("limit") as Int))

                        olimit = limits
                    }catch (ee : Exception){
                    }

                    try {
                        val results = sortHint.getJSONObject("sort")
                        val key = results.keys().next()
                        val ordering = Ordering.property(key)
                        ooder = if(results.getInt(key) < 0) ordering.descending() else ordering.ascending()
                    }catch (ee : Exception){
                    }

                    // Builds the chain from whichever of where, orderBy and limit are present,
                    // always in that order.
                    val queryy : Query = if(opt == null && olimit == null && ooder == null) from else if(olimit == null && ooder == null) from.where(opt!!)
                    else if(opt == null && ooder == null) from.limit(olimit!!)
                    else if(opt == null && olimit== null) from.orderBy(ooder!!)
                    else if(ooder==null) from.where(opt!!).limit(olimit!!)
                    else if(olimit==null) from.where(opt!!).orderBy(ooder)
                    else if(opt==null) from.orderBy(ooder).limit(olimit)
                    else from.where(opt).orderBy(ooder).limit(olimit)

                    try {
                        for(r in queryy.execute()){
                            val key = r.getString("id")
                            val rData = r.getDictionary(tt.DATABASE_NAME)?.toMap()
                            if(key != null && rData != null){
                                val ss = Gson().toJson(rData)
                                val obj00 = JSONObject(ss)
                                obj00.put("objectId",key)
                                lst.add(Gson().fromJson(obj00.toString(),History::class.java))
                            }
                        }
                    }catch (ee : Exception){
                    }
                    db.close()
                }
                val lres = lst.toList()
                // An empty cache result while offline is reported as a network failure, not as an
                // empty list.
                if(lres.isEmpty())
                    callBack.Fail(ApiUtz.ERR_STR_NETFAIL)
                else
                    callBack.OK(lres)
                return
            }
            val mm = JSONObject()
            mm.put("\$lte",ll)

            val anyCondition = JSONObject()
            anyCondition.put("trainer",trainerId)
            anyCondition.put("saved",mm)

            val call = object : ResAsyncCallback<List<History>>{
                override fun OK(re: List<History>) {
                    val fonFind = mutableListOf<Pair<String, History>>()
                    for(curQuizValue in re.filter { it.objectId != null }){
                        fonFind.add(Pair(curQuizValue.objectId!!,curQuizValue))
                    }
                    val cached = fonFind.toMap()
                    val db = tt.getDataBase()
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
                    // The list is passed on whether or not the cache database was available.
                    callBack.OK(re)
                }

                override fun Fail(errStr: String) {
                    callBack.Fail(errStr)
                }
            }

            val request = ApiData.makePacket(
                    History::class.java.simpleName
                    , PostAction.Find
                    , objString = null, qryJson = anyCondition, optionJson = sortHint)
            if(request != null){

                ApiUtz.Companion.RemoteTasker(object : ResAsyncCallback<String> {
                    override fun OK(re: String) {
                        val re1 = mutableListOf<History>()
                        try {
                            val das0 = JSONArray(re)
                            var curObj : JSONObject? = null
                            for(xx1 in 0 until (das0.length())){
                                curObj = das0.getJSONObject(xx1)
                                try {
                                    val userItem = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                    re1.add(userItem)
                                }catch (ee : Exception){
                                    ee.printStackTrace()
                                }
                            }
                        }catch (ee : Exception){
                        }

                        // Elements that failed to parse were skipped above, so the list can be
                        // shorter than the server's array; a body that is not a JSON array yields
                        // an empty list.
                        val lst = re1.filterNotNull()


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
         * Fetches all histories of a student straight from the server, with no cache, ordering or
         * limit.
         */
        fun load(studentId : String,callBack : ResAsyncCallback<List<History>>){

            val anyCondition = JSONObject()
            anyCondition.put("whose",studentId)

            val call = object : ResAsyncCallback<List<History>>{
                override fun OK(re: List<History>) {
                    callBack.OK(re)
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
                    override fun OK(re: String) {
                        val re1 = mutableListOf<History>()
                        try {
                            val das0 = JSONArray(re)
                            var curObj : JSONObject? = null
                            for(xx1 in 0 until (das0.length())){
                                curObj = das0.getJSONObject(xx1)
                                try {
                                    val userItem = Gson().fromJson<History>(curObj.toString(), History::class.java)
                                    re1.add(userItem)
                                }catch (ee : Exception){
                                    ee.printStackTrace()
                                }
                            }
                        }catch (ee : Exception){
                        }
                        val lst = re1.filterNotNull()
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
    var objectId  : String? = null
    var saved : Double = 0.0 // time in seconds since 1970
    var whose : String? = null // id of the student
    var trainer : String? = null // id of the trainer

    /*
       * if fileName not null then filename is expected to have the pattern <timeInSeconds>_<rest>*/
    var fileName: String? = null

    val readableName : String
        get(){
            return if(fileName != null){

                // Returns "Unknown" when fileName is null or its first '_' is missing or at index
                // 0.
                var k = fileName!!.indexOfFirst {
                    it.equals('_')
                }

                if(k > 0){
                    var tcur = fileName!!.substring(0,k).toDouble()
                    val ll = fileName!!.replace("${tcur}_","") + Utz.convertDateToStrTMS(
                            Calendar.getInstance().apply {
                                // Seconds are scaled to milliseconds for Calendar, e.g. 1.5
                                // becomes 1500.
                                timeInMillis = (tcur * 1000).toLong()
                            }.time
                    )
                    ll
                }else "Unknown"
            }else
            "Unknown"
        }

    fun loadPdf(context : Context,callBack : (File?) -> Unit){

        if(fileName != null){
            // The cached copy lives in cacheDir as "<fileName>.pdf".
            val st = context.cacheDir.path + "/" + this.fileName + ".pdf"
            Print.d(TAG,"cache directory: $st")
            // A path that resolves outside cacheDir, for example through ".." in fileName, yields
            // null and no download is made.
            val cac = cacheFileInside(context, st)
            if(cac == null){
                callBack(null)
                return
            }
            // An existing cached file is returned without contacting the server.
            if(cac.exists()){
                callBack(cac)
                Print.d(TAG,"pdf cacahe file exists")

                return
            }
            val tts = RemoteData(context,object : S3Interface {
                override fun onStart() {

                }

                override fun onProgress(progress: Float) {

                }

                override fun onCompleted(r: File?) {
                    callBack(r)
                }

                override fun onError(err: String) {
                    callBack(null)
                }

            })
            // The remote key uses the "pdfs/" prefix and this suffix; remove builds the same key,
            // so both must change together.
            tts.download("pdfs/" + this.fileName + ".pdf", cac)

        }else{
            callBack(null)
        }
    }

    fun remove(context : Context,callBack : (String?) -> Unit){
        // remove the local cache first, then the remote object
        if(fileName != null){
            val st = context.cacheDir.path + "/" + this.fileName + ".pdf"
            val cac = cacheFileInside(context, st)
            try {
                cac?.delete()
            }catch (ee : Exception){

            }

            val mm = JSONObject()
            mm.put("objectId",this.objectId)
            val book = History::class.java.simpleName
            ApiData.remove(book,mm,option = null,callback = object : ResAsyncCallback<Boolean> {

                override fun OK(result: Boolean) {
                    // The remote PDF is deleted only after the record removal succeeds;
                    // callBack(null) means success and a string carries the error.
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
     * Returns the file only if its canonical path is strictly inside cacheDir; cacheDir itself and
     * any IO error give null.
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

    override fun equals(other: Any?): Boolean {
        try {
            // Equal only when both objectIds are the same and non-null; a non-History argument
            // throws ClassCastException, which is caught and yields false.
            if(this.objectId != null && (other as History)?.objectId == this.objectId)
                return true
        }catch (ee : java.lang.Exception){

        }
        return false
    }
}
