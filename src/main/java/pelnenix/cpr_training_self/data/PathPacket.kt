/*
 * Holds an optional list of Path objects together with one optional Path.
 */
package pelnenix.cpr_training_self.data

import android.graphics.Path

data class PathPacket (
    var dPaths: List<Path>?,
    var bPath:Path?
)
