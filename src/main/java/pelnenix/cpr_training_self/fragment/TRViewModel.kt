/*
 * Holds screen state as RxJava BehaviorSubjects, each replaying its latest value to new
 * subscribers; the flags start false, the lists start empty, and the channel starts as a
 * ChannelPacket of two nulls.
 */
package pelnenix.cpr_training_self.fragment

import pelnenix.credo_edu.model.Trainer
import io.reactivex.subjects.BehaviorSubject

class TRViewModel {
    /**
     * Both getters return the subject itself, so callers can observe it and push values into it.
     */
    fun isBusy(): BehaviorSubject<Boolean>
    = isBusy
    fun isFocused(): BehaviorSubject<Boolean>
    = isFocused

    private val isBusy = BehaviorSubject.createDefault(false)
    private val isFocused = BehaviorSubject.createDefault(false)

    val foundTrainer = BehaviorSubject.createDefault<List<Trainer>>(emptyList())
    val following = BehaviorSubject.createDefault<List<Trainer>>(emptyList())
    val activeChannel = BehaviorSubject.createDefault<ChannelPacket>(ChannelPacket(null, null))
}
