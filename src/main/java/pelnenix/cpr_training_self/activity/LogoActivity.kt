package pelnenix.cpr_training_self.activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.view.Window
import android.widget.Button

import com.jaeger.library.StatusBarUtil
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

import pelnenix.cpr_training_self.R

class LogoActivity : FragmentActivity() {
    companion object {
        private val TAG = "LOGO_ACTIVITY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)
        // -1 as an ARGB int is 0xFFFFFFFF, which is opaque white.
        StatusBarUtil.setColor(this@LogoActivity, -1)

        val mContext = this
        val builder = Dialog(mContext)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.setContentView(R.layout.to_aio_layout)
        builder.findViewById<Button>(R.id.updateBtn).setOnClickListener {
            val intentc = Intent(Intent.ACTION_VIEW)
            intentc.addCategory(Intent.CATEGORY_DEFAULT)
            intentc.data = Uri.parse("market://details?id=com.example.aio")
            startActivity(intentc)
        }
        builder.setOnDismissListener { movePage(null, 0) }
        // The dialog appears each time onCreate runs, including after the activity is recreated.
        builder.show()

        val config = ImageLoaderConfiguration.Builder(mContext).build()
        // Sets up the ImageLoader singleton with default settings.
        ImageLoader.getInstance().init(config)
    }

    /**
     * A null target means MainActivity. The target starts after `after` ms, then this activity
     * finishes. Handler() binds to the calling thread's looper, so call this from the main thread.
     */
    private fun movePage(to: Intent?, after: Long) {
        var to = to
        if (to == null)
            to = Intent(this, MainActivity::class.java)
        val intent = to
        Handler().postDelayed({
            startActivity(
                    intent)
            finish()
        }, after)
    }
}
