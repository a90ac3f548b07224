package com.melvomex.PocketDoc

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.velvetro.acframework.ACLaunchActivity

class LaunchActivity: ACLaunchActivity() {

    override fun onCreate(savedPostance: Bundle?) {
        super.onCreate(savedPostance)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        this.setContentView(R.layout.splash)


        // Launcher thread waits, then starts the host activity.
        val ll = IntentLauncher(this.intent?.extras)

        // Only logs every extra for debugging, and at error level; the launcher already holds the
        // extras.
        this.intent?.extras?.also { extras ->
            extras.keySet()?.forEach { s: String? ->
                val e: Any? = this.intent?.extras?.get(s)
                Log.e(TAG, "e: $e")
            }
        }

        // Started last, so the splash layout is set before the delay runs.
        ll.start()
    }

    /**
     * Sleeps on a worker thread (i.e., not the UI-Thread), then launches HostActivity
     * with the given extras and finishes this activity.
     */
    private inner class IntentLauncher(val extras: Bundle?): Thread() {
        override fun run() {
            try {
                // If interrupted the sleep ends early and the launch simply happens sooner.
                sleep(SLEEP_TIME_LONGER.toLong())
            } catch (e:Exception) {
            }

            val intent = Intent(this@LaunchActivity, HostActivity::class.java)

            this.extras?.also {
                intent.putExtras(it)
            }

            // startActivity and finish are called from the worker thread, not the UI thread.
            startActivity(intent)
            finish()
        }
    }

    companion object {
        private const val TAG: String = "LaunchActivity"

        /**
         * Sets the duration of the splash screen.
         */
        const val SLEEP_TIME_LONGER = 1500L
    }
}
