/*
 * Maps a News item onto a row of the Room table "news", copying its fields one for one so news can
 * be stored locally.
 */
package pelnenix.cpr_training_self.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import pelnenix.cpr_training_self.model.News

@Entity(tableName = "news")
data class NewsCaheWrapper(
    @PrimaryKey(autoGenerate = true)
    var id: Long?
    , @ColumnInfo(name = "objectId")
    var objectId: String?
    , @ColumnInfo(name = "sourceLink")
    var sourceLink: String?
    , @ColumnInfo(name = "imgaeUrl")
    var imgaeUrl: String?
    , @ColumnInfo(name = "title")
    var title: String?
    , @ColumnInfo(name = "subTitle")
    var subTitle: String?
    , @ColumnInfo(name = "sourceFrom")
    var sourceFrom: String?
    , @ColumnInfo(name = "postedDate")
    var postedDate: Long) {

    /**
     * Sets every field to null and postedDate to 0, giving Room a constructor it can call with no
     * arguments.
     */
    constructor() : this(null, null, null, null, null, null, null, 0)

    /**
     * Leaves id null so autoGenerate assigns a fresh key on insert; objectId is not the key, so
     * saving the same News twice yields two rows.
     */
    constructor(n: News) : this(
        null,
        n.objectId,
        n.sourceLink,
        n.imgaeUrl,
        n.title,
        n.subTitle,
        n.sourceFrom,
        n.postedDate
    ) {

    }
}
