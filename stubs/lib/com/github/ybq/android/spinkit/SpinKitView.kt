// Stand-in for the com.github.ybq.android.spinkit library, written for this app, with only the
// members the app calls: a spinning loading indicator (the platform's indeterminate progress bar).
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
