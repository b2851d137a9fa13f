/*
 * Shows a launch screen with a white status bar and a dialog whose button opens a store listing
 * through a market URI; dismissing the dialog moves on to MainActivity. onCreate also sets up the
 * shared ImageLoader with default settings. movePage starts its target after the given delay and
 * then finishes this screen, so back does not return here.
 */
package pelnenix.cpr_training_self.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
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
        StatusBarUtil.setColor(this@LogoActivity, Color.WHITE)

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.to_aio_layout)
        dialog.findViewById<Button>(R.id.updateBtn).setOnClickListener {
            val intentc = Intent(Intent.ACTION_VIEW)
            intentc.addCategory(Intent.CATEGORY_DEFAULT)
            intentc.data = Uri.parse("market://details?id=com.example.aio")
            startActivity(intentc)
        }
        // Dismissing the dialog, by back for instance, leads to MainActivity with no delay.
        dialog.setOnDismissListener { movePage(null, 0) }
        dialog.show()

        val config = ImageLoaderConfiguration.Builder(this).build()
        ImageLoader.getInstance().init(config)
    }

    private fun movePage(to: Intent?, after: Long) {
        // A null target falls back to MainActivity.
        val intent = to ?: Intent(this, MainActivity::class.java)
        Handler().postDelayed({
            startActivity(
                    intent)
            finish()
        }, after)
    }
}
