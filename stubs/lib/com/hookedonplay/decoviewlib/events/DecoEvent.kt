// Stand-in for the com.hookedonplay.decoviewlib library (DecoEvent), written for this app, with
// only the members the app calls: a change that a DecoView runs on one of its series.
package com.hookedonplay.decoviewlib.events

class DecoEvent private constructor(builder: Builder) {
    val type = builder.type
    val color = builder.color
    val index = builder.index
    val duration = builder.duration

    enum class EventType { EVENT_COLOR_CHANGE }

    class Builder(internal val type: EventType, internal val color: Int) {
        internal var index = 0
        internal var duration = 0L

        fun setIndex(index: Int): Builder {
            this.index = index
            return this
        }

        fun setDuration(duration: Long): Builder {
            this.duration = duration
            return this
        }

        fun build() = DecoEvent(this)
    }
}
