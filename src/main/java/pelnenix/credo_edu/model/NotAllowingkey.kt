/*
 * Translates notification categories to and from localized labels. readable picks the resource
 * string for a constant, and build reverses this by comparing an incoming string against those
 * same resources. A label therefore maps back to a constant only if it matches that resource text
 * exactly.
 */
package pelnenix.credo_edu.model

import android.content.Context
import pelnenix.cpr_training_self.R

/**
 * key holds the same text as the constant's name.
 */
enum class NotAllowingkey(val key: String) {
    notice("notice"), // 시스템 공지
    subscribed("subscribed"), // 새로운 팔로워가 있습니다.
    timeToPractice("timeToPractice"), // 등록한 수업 맴버에 대해 알림
    inviteMess("inviteMess"),
    AD("AD");

    fun readable(context: Context): String {
        return when(this) {
            notice -> context.getString(R.string.alert_notice)
            subscribed -> context.getString(R.string.alert_new_fol)
            timeToPractice -> context.getString(R.string.alert_session_start)
            inviteMess -> context.getString(R.string.alert_session_created)
            AD -> context.getString(R.string.alert_ad_noti)
        }
    }

    companion object {
        /**
         * Compares against the labels in the context's current locale, so any other text,
         * including another language's label, yields null; if two resources resolve to equal text,
         * the earlier branch wins.
         */
        fun build(str: String, context: Context): NotAllowingkey? {
            return when(str) {
                context.getString(R.string.alert_notice) -> notice
                context.getString(R.string.alert_new_fol) -> subscribed
                context.getString(R.string.alert_session_start) -> timeToPractice
                context.getString(R.string.alert_session_created) -> inviteMess
                context.getString(R.string.alert_ad_noti) -> AD
                else -> null
            }
        }
    }
}
