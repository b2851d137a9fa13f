/*
 * Stores CPR sample rows in one SQLite table, grouped by the session start time. insert merges a
 * raw record's count, depth and bpm maps into rows keyed by time, sorts them by time and writes
 * them. load reads back the rows of one start time, sorted by time, and flush deletes them. Each
 * call opens its own helper, runs onCreate to make sure the table exists, and closes the database
 * afterwards.
 */
package pelnenix.cpr_training_self.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataRowHelper(context: Context) : SQLiteOpenHelper(
    context,
    InfoLoadHelper.DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    override fun onCreate(db: SQLiteDatabase?) {

        val builder = StringBuilder()
        builder.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME)
        builder.append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
        // Columns that a row does not set keep -1, so -1 stands for a missing value.
        builder.append(START_TIME + " NUMERIC DEFAULT -1, ")
        builder.append(TIMEL + " NUMERIC DEFAULT -1, ")
        builder.append(COUNT_FLAG + " INTEGER DEFAULT -1, ")
        builder.append(DEPTH_AT + " REAL DEFAULT -1, ")
        builder.append(BPM_AT + " REAL DEFAULT -1")
        builder.append(")")
        db?.execSQL(builder.toString())

    }

    /**
     * An upgrade drops the table and recreates it empty, so all stored rows are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        db?.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME)
        onCreate(db)
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "datatb13"

        private const val START_TIME = "starttime"
        private const val TIMEL = "timel"
        private const val COUNT_FLAG = "countflag"
        private const val DEPTH_AT = "depthat"
        private const val BPM_AT = "bpm_at"

        /**
         * Suppose counts are {100: c}, depths are {100: d, 200: e} and bpms are {200: b}, and
         * CPR_Data_Row equality matches on start time and key. The result is two rows: time 100
         * with c and d, and time 200 with e and b.
         */
        fun insert(context: Context, raw: CPR_RawData) {

            val list = ArrayList<CPR_Data_Row>()
            for (pair in raw.counts) {
                list.add(CPR_Data_Row(raw.startTime, pair.key, pair.value))
            }

            for (pair in raw.depths) {
                // The probe row is built from the start time and key only, so any match depends on
                // CPR_Data_Row's equals.
                val pos = list.indexOf(CPR_Data_Row(raw.startTime, pair.key))
                if (pos == -1) {
                    list.add(CPR_Data_Row(raw.startTime, pair.key, pair.value))
                    continue
                }
                list[pos].depthAt = pair.value
            }

            for (pair in raw.bpms) {
                val pos = list.indexOf(CPR_Data_Row(raw.startTime, pair.key))
                if (pos == -1) {
                    // The bpm value is converted to Double before it goes into the constructor,
                    // unlike depth values, which are passed as they are.
                    list.add(CPR_Data_Row(raw.startTime, pair.key, pair.value.toDouble()))
                    continue
                }
                list[pos].bpmAt = pair.value
            }

            if (list.size > 1)
                list.sortBy { it.timeRef }


            val helper = DataRowHelper(context)
            val mWDB = helper.writableDatabase
            // CREATE TABLE IF NOT EXISTS makes this repeat call harmless, and it ensures the table
            // exists before the inserts.
            helper.onCreate(mWDB)

            // Rows are inserted one at a time without a transaction, each in time order.
            for (row in list) {
                val data = ContentValues()
                data.put(START_TIME, row.startTime)
                data.put(TIMEL, row.timeRef)
                data.put(COUNT_FLAG, row.countFlag)
                data.put(DEPTH_AT, row.depthAt)
                data.put(BPM_AT, row.bpmAt)
                mWDB.insert(TABLE_NAME, null, data)
            }

            mWDB?.close()
            helper.close()
        }

        fun flush(context: Context, st: Long) {
            val helper = DataRowHelper(context)
            val mWDB = helper.writableDatabase
            helper.onCreate(mWDB)
            val delIds = arrayOf(st.toString())
            // The start time is passed as a bound string argument and compared against the NUMERIC
            // starttime column.
            mWDB.delete(TABLE_NAME, START_TIME + " = ?", delIds)

            mWDB?.close()
            helper.close()
        }

        fun load(context: Context, st: Long): List<CPR_Data_Row> {
            val list = ArrayList<CPR_Data_Row>()
            val helper = DataRowHelper(context)
            val mRDB = helper.readableDatabase
            helper.onCreate(mRDB)
            var cursor: Cursor? = null
            try {
                // If the query throws, the cursor stays null and load returns an empty list.
                val sql = "SELECT * FROM $TABLE_NAME WHERE $START_TIME = $st"
                cursor = mRDB.rawQuery(sql, null)
            } catch (e: Exception) {
            }

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val newRow = CPR_Data_Row(st)
                    newRow.timeRef = cursor.getLong(cursor.getColumnIndex(TIMEL))
                    newRow.countFlag = cursor.getInt(cursor.getColumnIndex(COUNT_FLAG))
                    // The REAL columns are read back as Float, so they come back with float
                    // precision.
                    newRow.depthAt = cursor.getFloat(cursor.getColumnIndex(DEPTH_AT))
                    newRow.bpmAt = cursor.getFloat(cursor.getColumnIndex(BPM_AT))
                    list.add(newRow)

                } while (cursor.moveToNext())
            }
            if (cursor != null) try {
                cursor.close()
            } catch (ignore: Exception) {
            }
            mRDB?.close()
            helper.close()

            if (list.size > 1)
                list.sortBy { it.timeRef }

            // Returns a copy, so callers cannot change the internal list.
            return list.toList()
        }
    }
}
