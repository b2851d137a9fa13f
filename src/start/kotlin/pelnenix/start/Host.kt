package pelnenix.start

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.audiofx.Visualizer
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.View
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.performFrag
import pelnenix.cpr_training_self.activity.rcdFrag
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.service.MyFirebaseInstanceIDService
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.credo_edu.model.NotStt
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * What Android does for the app when it runs under Robolectric, for the start and the tests.
 */
object Host {
    private var app: Application? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /**
     * What Android does as the app's process starts: the manifest's content providers are created,
     * in their init order (FirebaseInitProvider sets Firebase up), on the app's and the libraries'
     * static state as a new process has it.
     */
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        for ((type, field) in listOf(Bus::class.java to "bus", Setting::class.java to "setting"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        rcdFrag = null
        performFrag = null
        NotStt.instance = null
        MyFirebaseInstanceIDService.userId = null
        MyFirebaseInstanceIDService.token = null
        FirebaseApp.clearInstancesForTest()
        FirebaseInstanceId::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        // the paths FileProvider keeps for its authority: each test has its own folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (info in application.packageManager.getPackageInfo(application.packageName, flags).providers.sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }

    /**
     * Runs the main looper until it is idle, and hands each service intent the app started to its
     * service, created on first use, as the system would (Robolectric only records them).
     */
    fun idle() {
        val application = RuntimeEnvironment.getApplication()
        if (app !== application) {
            app = application
            services.clear()
            // The player that MediaPlayer.create makes for the metronome's beep.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${application.packageName}/${R.raw.beep}"),
                    ShadowMediaPlayer.MediaInfo(100, 0))
        }
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(application).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Lets [millis] pass as on a running device. The app reads two clocks: the looper's (Handler
     * and Rx delays) and the wall clock (System.currentTimeMillis), so the looper's clock is moved
     * on as the wall clock goes.
     */
    fun advance(millis: Long) {
        val offset = SystemClock.uptimeMillis() - System.currentTimeMillis()
        val end = SystemClock.uptimeMillis() + millis
        // Frames are drawn as the clock goes, instead of moving the clock on (Robolectric's default).
        ShadowChoreographer.setPaused(true)
        // Until the looper's clock, not the wall clock, has gone on by millis: work that the looper
        // runs takes wall time that its clock catches up on only at the next step.
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(10)
            val behind = System.currentTimeMillis() + offset - SystemClock.uptimeMillis()
            if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind))
            idle()
        }
        ShadowChoreographer.setPaused(false)
    }

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            idle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The user answers the system's permission prompt that [activity] raised. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle()
    }

    fun shoot(activity: Activity, file: File) = shoot(activity.window.decorView, file)

    fun shoot(dialog: Dialog, file: File) = shoot(dialog.window!!.decorView, file)

    /** Saves a PNG of the view as it is drawn now. */
    fun shoot(view: View, file: File) {
        if (view.width == 0 || view.height == 0) {
            val metrics = view.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.absolutePath}")
    }
}

/**
 * The capture limits that a device's audio library gives Visualizer, which Robolectric's shadow
 * leaves unset (null and 0). Registered in robolectric.properties.
 */
@Implements(Visualizer::class)
class HostVisualizer : ShadowVisualizer() {
    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate() = 20000
    }
}
