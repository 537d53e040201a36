// Stand-in for Google's mobile ads SDK, which is not served here: no ad network is reached. An AdView
// only reports its ad loaded to its listener, later on the main thread, as the real one does.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, onComplete: () -> Unit) = onComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        // Always reports a loaded ad and ignores the request; the real AdView fetches over the
        // network and may report a failure instead.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}
