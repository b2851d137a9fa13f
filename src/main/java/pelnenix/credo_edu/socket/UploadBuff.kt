/*
 * Holds the latest upload state in BehaviorSubjects, so each new subscriber immediately gets the
 * current value; initBuff pushes the creation defaults back into all eight subjects.
 */
package pelnenix.credo_edu.socket

import pelnenix.credo_edu.model.Status
import io.reactivex.subjects.BehaviorSubject

open class UploadBuff {
    // Upload on
    internal val isUpload = BehaviorSubject.createDefault(false)

    /**
     * Resets by emitting values rather than replacing subjects, so existing subscriptions stay
     * attached and observe the reset.
     */
    internal fun initBuff() {
        isUpload.onNext(false)
        angleSection.onNext(-1)
        depth.onNext(0F)
        bpm.onNext(0.0)
        currentMode.onNext(Status.ready)
        score.onNext(0)
        // Each reset emits a new empty list instead of clearing the previous one.
        saveReports.onNext(mutableListOf())
        countBuff.onNext(CountBuff(0, 0))
    }

    val angleSection = BehaviorSubject.createDefault(-1)

    val depth = BehaviorSubject.createDefault(0F)

    val bpm = BehaviorSubject.createDefault(0.0)

    var currentMode = BehaviorSubject.createDefault(Status.ready)

    var score = BehaviorSubject.createDefault(0)

    var saveReports = BehaviorSubject.createDefault(mutableListOf<String>())

    var countBuff = BehaviorSubject.createDefault(CountBuff(0, 0))
}
