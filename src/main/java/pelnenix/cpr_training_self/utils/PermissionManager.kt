/*
 * Runs Android runtime permission requests inside a dedicated activity, so any Context can ask for
 * permissions and get the answer back as a notification. reqPermission packs a request code, an
 * explanation message and the permission names into the launch intent. onCreate reads them back
 * and schedules requesPermissions, which first shows an explanation dialog when the platform asks
 * for one. onRequestPermissionsResult turns the grant results into a Bundle, sends it through
 * NotManager and finishes the activity.
 */
package pelnenix.cpr_training_self.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Window

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.data.Extra
import pelnenix.cpr_training_self.data.NotKey
import pelnenix.cpr_training_self.data.NotManager

/**
 *  @reqPermission : request permission through this activity
 *  @isVersionGteM : if current os version >= M, return True
 *  @hasPermission : return True if granted already
 * */

class PermissionManager: Activity() {

    companion object {
        const val TAG = "PERMISSION_MANAGER"
        /**
         * call by startActivity with intent parameters(ext0~2)
         * */
        fun reqPermission(context: Context, reqId: Int, mes: String, vararg permissionKeys: String) {
            // With no permission names nothing is launched, matching the empty check in
            // requesPermissions.
            if (permissionKeys.isEmpty()) { return}
            // Extras ext0, ext1 and ext2 carry the request code, message and names; onCreate reads
            // them back under the same keys.
            val act = Intent(context, PermissionManager::class.java)
            act.putExtra(Extra.ext0.str, reqId)
            act.putExtra(Extra.ext1.str, mes)
            act.putExtra(Extra.ext2.str, permissionKeys)
            context.startActivity(act)
        }

        fun isVersionGteM() = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

        /**
         * Below Android M permissions are granted at install time, so this reports true without
         * asking the platform.
         */
        fun hasPermission(context: Context, key: String) =
            if (isVersionGteM())
                ContextCompat.checkSelfPermission(context, key) ==
                        PERMISSION_GRANT_VALUE
            else
                true

        /** If already granted, return True.*/
        fun hasPermission(context: Context, vararg keys: String) : Boolean {
            // Returns false at the first key not granted; an empty key list, like any call below
            // M, yields true.
            if (isVersionGteM())
                for (k in keys)
                    when(ActivityCompat.checkSelfPermission(context, k)) {
                        PERMISSION_GRANT_VALUE -> continue
                        else ->  return false
                    }
            return true
        }

        /**
         * Common
         * */
        const val PERMISSION_GRANT_VALUE = PackageManager.PERMISSION_GRANTED

        /**
         * Location
         * */
        const val PERMISSION_KEY_FINE = android.Manifest.permission.ACCESS_FINE_LOCATION

        const val REQ_PERMISSION_LOCATION_KEY = 101

        /**
         * Read & Write
         * */
        const val PERMISSION_KEY_WRITE_EXTERNAL =
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE

        const val PERMISSION_KEY_READ_EXTERNAL =
                android.Manifest.permission.READ_EXTERNAL_STORAGE

        const val REQ_PERMISSION_RW_KEY = 102

        /**
         * Record Audio
         * */
        const val PERMISSION_KEY_RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO
        const val REQ_PERMISSION_AUDIO = 103
    }

    var reqId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            window.requestFeature(Window.FEATURE_NO_TITLE)
        } catch (ex: Exception) {}
        setContentView(R.layout.activity_bank)

        // A missing request code reads as -1, which the check below rejects.
        reqId = intent.getIntExtra(Extra.ext0.str, -1)
        val msg = intent.getStringExtra(Extra.ext1.str)
        val permissions = intent.getStringArrayExtra(Extra.ext2.str)

        // On a bad launch the error is only logged and no request is made.
        if (reqId != null && reqId == -1 || msg == null || permissions == null)
            Log.e(TAG, "wrong format of input params")
        else
            Handler().postDelayed(
                    {requesPermissions(reqId!!, msg,  permissions)}, 50)
    }

    /**
     * Set by the Yes button so the dismiss listener below leaves the activity open for the
     * permission result.
     */
    private var isOkTapped = false

    fun requesPermissions(reqId: Int, mMes: String, permissionKeys: Array<String>) {
        if (permissionKeys.isEmpty()) {return}
        var reqShow = false
        for (key in permissionKeys) {
            // The explanation dialog is shown if the platform wants a rationale for any one of the
            // keys, as it does after an earlier denial.
            if (
                ActivityCompat.shouldShowRequestPermissionRationale(this, key) ) {
                reqShow =true
                break
            }
        }

        if (reqShow) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.new_per_need))
            builder.setMessage(mMes)
            builder.setPositiveButton(getString(R.string.yes)) { _, _ ->
                isOkTapped = true
                ActivityCompat.requestPermissions(this, permissionKeys, reqId)
            }
            builder.setNegativeButton(getString(R.string.no), null)
            val dialog = builder.show()
            // Dismissing via No or back without Yes finishes at once, since no result callback
            // will follow.
            dialog.setOnDismissListener{
                if (isOkTapped == false) {
                    finish()
                }
            }
        } else ActivityCompat.requestPermissions(this, permissionKeys, reqId)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val bundle = Bundle()
        // Maps each permission name to whether it was granted, e.g. names [A, B] with results
        // [GRANTED, DENIED] give {A: true, B: false}.
        permissions.forEachIndexed { t, k ->
            bundle.putBoolean(k, grantResults[t] == PERMISSION_GRANT_VALUE)
        }
        // An empty result, as when the request is interrupted, sends nothing, but the activity
        // still finishes.
        if (!bundle.isEmpty) {
            Log.e(TAG, "will send notification...")
            NotManager.sendNotification(this, NotKey.permissionResult, bundle)
        }
        finish()
    }
}
