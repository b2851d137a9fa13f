// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (gone from firebase-iid 19+),
// written for this app, with only the members the app calls: a service that, on each start
// (the token-refresh event), calls onTokenRefresh().
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onTokenRefresh()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
