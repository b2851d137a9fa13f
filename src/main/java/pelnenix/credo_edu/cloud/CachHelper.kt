/*
 * Stores objects as Couchbase Lite documents keyed by a string id and reads them back as typed
 * objects. Every operation opens its own database through getDataBase and closes it before
 * returning, so no connection is shared between calls. The write methods turn a model into JSON
 * with Gson, drop its objectId, copy each remaining property onto the document and stamp
 * updatedAt. load runs a query, puts the document id back as objectId and rebuilds the caller's
 * type with Gson. The delete methods remove one id, or every id that a where-expression matches.
 */
package pelnenix.credo_edu.cloud

import android.content.Context

import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Expression
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

/**
 * DATABASE_NAME names the database and is also the key under which each query row nests the
 * document body.
 */
class CachHelper(private val context: Context,val DATABASE_NAME:String,private val EXPIRE_AFTER:Long? = 0L) {


    /** Nested objects and lists go in as the maps and lists a document holds. */
    private fun documentValue(v: Any?): Any? =
            if (v is JSONObject || v is JSONArray) Gson().fromJson(v.toString(), Any::class.java) else v

    /**
     * Opens the database on every call and returns null on any failure; the caller closes it. The
     * application context keeps the database from holding a shorter-lived context.
     */
    fun getDataBase(): Database? {
        var db: Database? = null
        try {
            db = Database(DATABASE_NAME, DatabaseConfiguration(context.applicationContext))
        } catch (e: Exception) {
            db=null
        }
        return db
    }

    /**
     * Wraps the one model in a single-entry map and runs the same per-entry save as the map
     * overload. Returns false only when the database cannot be opened.
     */
    private fun <T> write(model:T,key:String):Boolean{
        val map: MutableMap<String, T> = mutableMapOf()

        map[key] = model

        val db = getDataBase()

        return if(db!= null){
            // inBatch runs all the saves as one batch on this open database.
            db.inBatch(Runnable {
                for(M in map.entries){

                    val key = M.key

                    // An existing document is updated in place, so stored properties missing from
                    // the model keep their old values, including fields that Gson leaves out
                    // because they are null. A missing document is created under the key.
                    var doc: MutableDocument? = db.getDocument(key)?.toMutable()

                    if(doc == null){
                        doc = MutableDocument(key)
                    }

                    // The timestamp is set before the model's properties are copied, so a model
                    // field named updatedAt replaces it.
                    doc.setLong("updatedAt",System.currentTimeMillis())

                    val refModel = M.value

                    val obj = JSONObject(Gson().toJson(refModel))

                    // The key lives only as the document id, and load restores objectId from
                    // Meta.id.
                    obj.remove("objectId")

                    val keys = obj.keys()

                    while (keys.hasNext()){
                        val k = keys.next()
                        k?.let {
                            doc.setValue(k,documentValue(obj.get(k)))
                        }
                    }


                    db.save(doc)

                }


            })

            db.close()
            true

        }else{
            false
        }

    }


    /**
     * Does the same steps as the single-model write, with each entry's key as its document id and
     * all entries saved in one batch. An empty map still opens and closes the database and returns
     * true.
     */
    private fun <T> write(models:Map<String,T>):Boolean{

        val db = getDataBase()


        return if(db!= null){
            db.inBatch(Runnable {
                for(M in models.entries){

                    val key = M.key

                    var doc: MutableDocument? = db.getDocument(key)?.toMutable()

                    if(doc == null){
                        doc = MutableDocument(key)
                    }

                    doc.setLong("updatedAt",System.currentTimeMillis())

                    val refModel = M.value

                    val obj = JSONObject(Gson().toJson(refModel))

                    obj.remove("objectId")

                    val keys = obj.keys()

                    while (keys.hasNext()){
                        val k = keys.next()
                        k?.let {
                            doc.setValue(k,documentValue(obj.get(k)))
                        }
                    }


                    db.save(doc)

                }



            })

            db.close()
            true

        }else{
            false
        }

    }


    /**
     * reified T lets Gson build the caller's type. An unopenable database gives an empty list, and
     * a failed query returns whatever rows were read before the failure.
     */
    private inline fun <reified T> load(where:Expression?, option:JSONObject?):List<T>{

        val temp: MutableList<T> = mutableListOf()

        val db = getDataBase()

        if(db!= null){

            // Meta.id comes back under the column name id, which the row loop reads.
            val  query = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
                    .from(DataSource.database(db))

            // option may hold "limit" (Int) and "sort" (property -> sign, negative means descending)
            var limit:Expression? = null

            try {
                // A missing option, a missing key or a non-Int value leaves limit null, which
                // means no limit. For example, {"limit":10} limits the result to 10 rows.
                limit = Expression.intValue((option?.get("limit") as Int))
            }catch (e:Exception){

            }

            var orderBy:Ordering? = null

            try {

                 val sort = option!!.getJSONObject("sort")

                 // Only one key of sort is read. {"sort":{"updatedAt":-1}} sorts newest first, and
                 // a value of 0 or more sorts ascending.
                 val key = sort.keys().next()

                 val ord = Ordering.property(key)

                 orderBy = if(sort.getInt(key) < 0){
                              ord.descending()
                            }else{
                                  ord.ascending()

                            }


            }catch (e:Exception){

            }



            // The builder only allows where, then orderBy, then limit, so each combination of
            // present parts is chained explicitly in that order.
            val queryA : Query = if (where == null && limit == null  && orderBy == null){
                query
            }else if(where != null && limit == null  && orderBy == null){

                query.where(where)

            }else if(where == null && limit != null  && orderBy == null){

                query.limit(limit)

            }else if(where == null && limit == null  && orderBy != null){

                query.orderBy(orderBy)

            }else if(where != null && limit != null  && orderBy == null){

                query.where(where).limit(limit)

            }else if(where != null && limit == null  && orderBy != null){

                query.where(where).orderBy(orderBy)

            }else if(where == null && limit != null  && orderBy != null){

                query.orderBy(orderBy).limit(limit)

            }else{

                query.where(where).orderBy(orderBy).limit(limit)

            }


            try {
                val viewRows = queryA.execute()

                for(item in viewRows){
                    val key = item.getString("id")
                    // SelectResult.all() nests the document body under the database name, read
                    // as a plain map.
                    val map = item.getDictionary(DATABASE_NAME)?.toMap()
                    if(key != null && map!= null){
                        val obj = JSONObject(Gson().toJson(map))

                        // Overwrites any stored objectId property with the real document id.
                        obj.put("objectId",key)

                        val model = Gson().fromJson(obj.toString(),T::class.java)

                        temp.add(model)

                    }
                }

            }catch (e:Exception){

            }
            db.close()

        }

        return temp.toList()


    }



    /**
     * Returns true only when the document exists and is deleted. A missing id, an unopenable
     * database or a failed delete gives false. The finally block closes the database when the
     * document is found, and the later close handles the not-found path.
     */
    fun delete(id:String):Boolean{

        val db = getDataBase()

        if(db!= null){

            val doc = db.getDocument(id)

            doc?.let {

                try {

                    db.delete(doc)

                    return true

                }catch (e:Exception){
                    return false
                }finally {
                    db.close()
                }


            }
            db.close()

        }
        return false
    }

    /**
     * Selects only the ids that match the expression and deletes each one. A failure on a single
     * row is skipped so the rest are still deleted. The result is true in every case, even when
     * the database could not be opened.
     */
    fun delete(whereExpression:Expression):Boolean{
        val db = getDataBase()

        if(db!= null){

            val query  =  QueryBuilder.select(SelectResult.expression(Meta.id))
                    .from(DataSource.database(db)).where(whereExpression)

            try {

                val result  = query.execute()

                for(item in result){

                    try {
                        // Each row's map holds the Meta.id column under id.
                        val id = item.toMap()["id"] as String

                        val doc = db.getDocument(id)

                        db.delete(doc)

                    }catch (e:Exception){

                    }
                }

            }catch (e:Exception){

            }
            db.close()

        }

        return true
    }


}
