package pelnenix.cpr_training_self.data

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

@Database(entities = [(NewsCaheWrapper::class)], version = 1)
abstract class NewsCacheBase : RoomDatabase() {

    abstract fun newsChaeDAO(): NewsCacheDAO

    companion object {

        @Volatile
        private var INSTANCE: NewsCacheBase? = null

        fun getInstance(context: Context): NewsCacheBase? {
            if (INSTANCE == null) {
                synchronized(NewsCacheBase::class) {
                    // Built on the application context, so no Activity is retained by the static
                    // field; once only, if another thread built it first.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext,
                            NewsCacheBase::class.java, "appcache.db")
                            .build()
                }
            }
            return INSTANCE
        }

        fun destroyInstance() {
            // The current database is closed; the next getInstance call builds a new one.
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
