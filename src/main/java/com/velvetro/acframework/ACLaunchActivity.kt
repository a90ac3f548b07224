/*
 * Open base activity that adds only companion constants to AppCompatActivity.
 */
package com.velvetro.acframework

import androidx.appcompat.app.AppCompatActivity

open class ACLaunchActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Launch Activity";

        public val SLEEP_TIME: Long = 1200;
    }
}
