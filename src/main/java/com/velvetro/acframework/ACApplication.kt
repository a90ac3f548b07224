package com.velvetro.acframework

import android.app.Application
import android.graphics.Typeface
import android.widget.TextView

import io.github.inflationx.viewpump.InflateResult
import io.github.inflationx.viewpump.Interceptor
import io.github.inflationx.viewpump.ViewPump

/**
 * The application. When R.string.defaultFontPath names a font asset, every TextView inflated
 * through a ViewPump-wrapped context (see ACHostActivity.attachBaseContext) gets that font.
 */
class ACApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val fontPath = getString(R.string.defaultFontPath)
        // An empty path turns the default font off; ACHostActivity then does not wrap its context.
        if (fontPath.isNotEmpty()) {
            // The font is loaded once here and shared by every inflation. createFromAsset throws
            // when the named asset is missing, so a wrong path stops the app at start.
            val typeface = Typeface.createFromAsset(assets, fontPath)
            ViewPump.init(
                ViewPump.builder()
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): InflateResult {
                            // The view must be inflated before its font can be set. Results that
                            // are not TextViews pass through unchanged.
                            val result = chain.proceed(chain.request())
                            (result.view as? TextView)?.typeface = typeface
                            return result
                        }
                    })
                    .build()
            )
        }
    }
}
