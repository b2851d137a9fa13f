/*
 * Stores CPR training sessions in an SQLite table and reads them back through static companion
 * functions. Each function opens its own helper, runs one query or write, and closes both database
 * and helper before returning. insert flattens a band, a user name and the raw data's scores into
 * one row. loadInfo, getHighest and loadYMDList turn rows back into CPR_Info objects or day
 * strings through the private Cursor.toInfo mapper, while update and delete change rows matched on
 * one column.
 */
package pelnenix.cpr_training_self.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.utils.toDateLong

/**
 * Opens the file under DATABASE_NAME at DATABASE_VERSION; raising that version goes through
 * onUpgrade, which discards stored sessions.
 */
class InfoLoadHelper(context: Context?) : SQLiteOpenHelper(context,
        DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * RENM, YMD and START_TIME are public so callers can pass them as the key column to loadInfo
     * or delete; the other column names stay private.
     */
    companion object {
        const val DATABASE_NAME = "cprcore"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "infotable2"
        const val RENM = "renm"
        private const val UNM = "unm"
        private const val BNM = "bnm"
        private const val BMAC = "bmac"
        const val YMD = "ymd"
        const val START_TIME = "sttime"
        private const val END_TIME = "edtime"
        private const val PROPER_COUNT = "propercount"
        private const val TOTAL_COUNT = "totalcount"
        private const val M_EX = "mex"
        private const val B_EX = "bex"
        private const val A_EX = "aex"
        private const val F_EX = "fex"
        private const val RATIO_DEPTH = "rdepth"
        private const val RATIO_ANGLE = "rtanlge"
        private const val RATIO_COUNT = "rtcount"
        private const val RATIO_BPM = "rtbpm"
        private const val AVER_DEPTH = "averdpeth"
        private const val AVER_BPM = "averbpm"
        /**ymd list load*/
        fun loadYMDList(context: Context): List<String>? {
            // Stays null until a non-null ymd is read, so an empty table or a failed query gives
            // null rather than an empty list.
            var rv : MutableList<String>? = null
            val helper = InfoLoadHelper(context)
            val db = helper.readableDatabase
            var cursor: Cursor? = null
            // A query failure is swallowed; cursor then stays null and the loop is skipped.
            try {
                cursor = db.rawQuery("SELECT $YMD FROM $TABLE_NAME", null)
            } catch (e: Exception) {
            }
            if (cursor?.moveToFirst() == true) {
                do {
                    val ymd = cursor.getString(cursor.getColumnIndex(YMD))
                    if (ymd != null) {
                        if (rv == null)
                            rv = mutableListOf()
                        // Keeps each day once, in first-seen order: three rows holding A, B, A
                        // give the list A, B.
                        if (!rv.contains(ymd))
                            rv.add(ymd)
                    }
                } while (cursor.moveToNext())
            }
            if (cursor != null)
                try {
                    cursor.close()
                } catch (e: Exception) {
                }
            db?.close()
            helper.close()
            try {
                // rv!! throws when nothing was read, and the catch turns that into a null return.
                // Sorting by toDateLong puts the latest day first; a failure there is ignored and
                // the list is returned as it stands.
                if (rv!!.size > 1)
                    rv.sortByDescending { it.toDateLong() }
            } catch (e: Exception) {
            }
            return rv?.toList()
        }

        /**load CPR info*/
        fun loadInfo(context: Context, key: String, value: Any): List<CPR_Info>? {
            var rv : MutableList<CPR_Info>? = null
            // Any other value type returns null without touching the database. key names the
            // column and goes into the SQL text, while value is bound as the single argument, so
            // passing YMD and a day string returns every session of that day.
            if (value is String || value is Long){
                val where = "$key = ?"
                val loadSTR = "SELECT * FROM $TABLE_NAME WHERE $where"
                val helper = InfoLoadHelper(context)
                val db = helper.readableDatabase
                var c : Cursor? = null
                try {
                    c = db.rawQuery(loadSTR, arrayOf(value.toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (c?.moveToFirst() == true){
                    do {
                        val info = c.toInfo()
                        // Rows where toInfo finds a required text column null are skipped.
                        if (info != null) {
                            if (rv == null)
                                rv = mutableListOf()
                            rv.add(info)
                        }
                    }while (c.moveToNext())
                }
                if (c != null)
                    try {
                        c.close()
                    } catch (e: Exception) {
                    }
                db?.close()
                helper.close()
            }
            return rv?.toList()
        }
        /**Insert*/
        fun insert(context: Context, unm: String, band: CPR_Band, data: CPR_RawData): Boolean {
            // Without scores nothing is written and false is returned.
            val info = data.scores
            var rv = false
            if (info != null){
                val helper = InfoLoadHelper(context)
                val db = helper.writableDatabase
                val value = ContentValues()
                value.put(UNM, unm)
                // Falls back to unm when the scores carry no name, so the NOT NULL column is
                // always filled.
                value.put(RENM, info.uName ?:unm)
                value.put(BNM, band.name)
                value.put(BMAC, band.mac)
                // The day key that loadYMDList lists and loadInfo can filter on is derived from
                // the start time.
                value.put(YMD, Utz.toYMD(data.startTime))
                // Times are stored as decimal text; toInfo parses them back with toLong, and
                // update matches rows on the same text form.
                value.put(START_TIME, data.startTime.toString())
                value.put(END_TIME, data.endTime.toString())
                value.put(PROPER_COUNT, data.properCount)
                value.put(TOTAL_COUNT, data.totalCount)
                value.put(M_EX, info.measured_ex_score)
                value.put(A_EX, info.after_ex_score)
                value.put(B_EX, info.before_ex_score)
                value.put(F_EX, info.final_ex_score)
                value.put(RATIO_DEPTH, info.ratio_depth)
                value.put(RATIO_ANGLE, info.ratio_angle)
                value.put(RATIO_COUNT, info.ratio_count)
                value.put(RATIO_BPM, info.ratio_bpm)
                value.put(AVER_DEPTH, info.aver_depth)
                value.put(AVER_BPM, info.aver_bpm)
                val result = db.insert(TABLE_NAME, null, value)
                db?.close()
                helper.close()
                // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
                rv = result != -1L
            }
            return rv
        }
        /**
         * Sets column k to value on every row whose start time text equals info.startTime; k is
         * used as the column name unchecked.
         */
        fun update(context: Context, info: CPR_Info, k: String, value: String) : Boolean{
            val helper = InfoLoadHelper(context)
            val db = helper.writableDatabase
            val values = ContentValues()
            values.put(k, value)
            val result = db.update(TABLE_NAME, values,
                    "$START_TIME = ?", arrayOf(info.startTime.toString()))
            db.close()
            helper.close()
            return result != -1
        }
        /**
         * Removes every row whose column k equals v; k is placed into the where text and v is
         * bound.
         */
        fun delete(context: Context, k: String, v: String){
            val helper = InfoLoadHelper(context)
            val db = helper.writableDatabase
            db.delete(TABLE_NAME, "$k = ?", arrayOf(v))

            db?.close()
            helper.close()
        }
        /**
         * Reads every row once, counting them and keeping the session with the greatest f_ex. Ties
         * keep the earlier row, since replacement needs a strictly larger score: scores 5, 8, 8
         * keep the first 8 with count 3. count includes rows toInfo rejects, and a null result
         * held as highest is replaced by the next row. Any exception ends the scan with what was
         * gathered so far.
         */
        fun getHighest(context: Context): InfoAndCount {
            val helper = InfoLoadHelper(context)
            val db = helper.readableDatabase
            var highest : CPR_Info? = null
            var count = 0
            var cursor : Cursor? = null
            try {
                cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
                if (cursor!!.moveToFirst()) {
                    do {
                        val info = cursor.toInfo()
                        count++
                        if (highest == null)
                            highest = info
                        else {
                            if (info != null && highest.f_ex < info.f_ex)
                                highest = info
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) { }

            if (cursor != null)
                try {
                    cursor.close()
                } catch (e: Exception) { }
            db.close()
            helper.close()
            return InfoAndCount(highest, count)
        }

        /**
         * Result of getHighest: the best session, or null for an empty table, plus the number of
         * rows read.
         */
        data class InfoAndCount(var info: CPR_Info?, var count: Int = 0)

        /**
         * Maps the current row; a null in renm, unm, bnm, bmac, ymd, start or end time makes the
         * whole row map to null.
         */
        private fun Cursor.toInfo() : CPR_Info?{
            val renm = this.getString(this.getColumnIndex(RENM)) ?: return null
            /**
             * The start time is read here as a long and then set again from its text two lines
             * below.
             */
            var rv = CPR_Info(renm, this.getLong(this.getColumnIndex(START_TIME)))
            rv.unm = this.getString(this.getColumnIndex(UNM)) ?: return null
            rv.bnm = this.getString(this.getColumnIndex(BNM)) ?: return null
            rv.bmac = this.getString(this.getColumnIndex(BMAC)) ?: return null
            rv.ymd = this.getString(this.getColumnIndex(YMD)) ?: return null
            rv.startTime = this.getString(this.getColumnIndex(START_TIME))?.toLong() ?: return null
            rv.endTime = this.getString(this.getColumnIndex(END_TIME))?.toLong() ?: return null
            rv.properCount = this.getInt(this.getColumnIndex(PROPER_COUNT))
            rv.totalCount = this.getInt(this.getColumnIndex(TOTAL_COUNT))
            rv.m_ex = this.getInt(this.getColumnIndex(M_EX))
            rv.a_ex = this.getInt(this.getColumnIndex(A_EX))
            rv.b_ex = this.getInt(this.getColumnIndex(B_EX))
            rv.f_ex = this.getInt(this.getColumnIndex(F_EX))
            rv.ratio_angle = this.getFloat(this.getColumnIndex(RATIO_ANGLE))
            rv.ratio_bpm = this.getFloat(this.getColumnIndex(RATIO_BPM))
            rv.ratio_count = this.getFloat(this.getColumnIndex(RATIO_COUNT))
            rv.ratio_depth = this.getFloat(this.getColumnIndex(RATIO_DEPTH))
            rv.aver_bpm = this.getFloat(this.getColumnIndex(AVER_BPM))
            rv.aver_depth = this.getFloat(this.getColumnIndex(AVER_DEPTH))
            return rv
        }
    }
    /**
     * IF NOT EXISTS lets onOpen run this on every open without error. Start and end times are
     * TEXT, matching how insert stores them; the ID column is filled automatically and not read by
     * toInfo.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        var sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME" +
                " (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "$UNM TEXT NOT NULL, " +
                "$RENM TEXT NOT NULL, " +
                "$BNM TEXT NOT NULL, " +
                "$BMAC TEXT NOT NULL, " +
                "$YMD TEXT NOT NULL, " +
                "$START_TIME TEXT, " +
                "$END_TIME TEXT, " +
                "$PROPER_COUNT INTEGER DEFAULT 0, " +
                "$TOTAL_COUNT INTEGER DEFAULT 0, " +
                "$M_EX INTEGER DEFAULT 0, " +
                "$B_EX INTEGER, " +
                "$A_EX INTEGER, " +
                "$F_EX INTEGER DEFAULT 0, " +
                "$RATIO_BPM REAL DEFAULT 0, " +
                "$RATIO_DEPTH REAL DEFAULT 0, " +
                "$RATIO_COUNT REAL DEFAULT 0, " +
                "$RATIO_ANGLE REAL DEFAULT 0, " +
                "$AVER_DEPTH REAL DEFAULT 0, " +
                "$AVER_BPM REAL DEFAULT 0" +
                ")"
        db?.execSQL(sql)
    }

    /** The file is shared with DataRowHelper, which may have made it first, without this table. */
    override fun onOpen(db: SQLiteDatabase?) {
        onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, losing all stored sessions, and rebuilds it empty.
        db?.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }
}
