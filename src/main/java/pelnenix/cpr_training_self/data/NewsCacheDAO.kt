/*
 * Room data access for the cached news table: clears, reads and replaces NewsCaheWrapper rows, and
 * insertAll wraps each News before inserting it.
 */
package pelnenix.cpr_training_self.data

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import pelnenix.cpr_training_self.model.News

@Dao
interface NewsCacheDAO {

    @Query("DELETE from news")
    fun deleteAll()

    @Query("SELECT * from news")
    fun getAll() : List<NewsCaheWrapper>?

    @Query("SELECT * from news WHERE postedDate < :refD")
    fun getRecent(refD:Long) : List<NewsCaheWrapper>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(n: NewsCaheWrapper)

    /**
     * All inserts commit together as one transaction; REPLACE overwrites any row whose key
     * conflicts.
     */
    @Transaction
    fun insertAll(cs: List<News>){
        for (c in cs){
            insert(NewsCaheWrapper(c))
        }
    }
}
