/*
 * Opens another app through a chain of four attempts, stopping at the first that succeeds: a view
 * intent for androidUrl, the launch intent of androidPackageName, url in the browser through
 * ACOpenURLAction, and finally the store page for androidPackageName. Each step's exceptions are
 * swallowed so the next one can run, and execute returns whether any step started an activity.
 */
package com.velvetro.acframework.data.action

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class ACAppLinkAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_APP_LINK) {

    companion object {

        const val ACTION_TYPE_APP_LINK = "appLink"
    }

    var iosUrl: String? = null

    var androidUrl: String? = null
    var url: String? = null

    var iosAppId: String? = null

    var androidPackageName: String? = null

    override fun execute(): Boolean {

        var ok = false
        try {
            // Any exception here, such as no activity able to handle the link, moves on to
            // openApp; a successful start ends the chain with ok true.
            val appUrl = Uri.parse(androidUrl)
            val intent = Intent(Intent.ACTION_VIEW, appUrl)
            host.startActivity(intent)
            ok = true;
        } catch (ex: Exception) {
            try {
                ok = openApp()
            } catch (ignore: Exception) {
            }

        }

        if (!ok) {
            try {
                // ACOpenURLAction returns false rather than throwing when the start fails, so ok
                // stays false and the store is tried next.
                val openUrl = ACOpenURLAction(host)
                openUrl.url = url
                ok = openUrl.execute()
            } catch (ignore: Exception) {
            }

        }

        if (!ok) {
            try {
                ok = launchMarket()
            } catch (ignore: Exception) {
            }

        }

        return ok
    }

    /**
     * Returns false when androidPackageName is null, the package has no launch intent, or starting
     * it throws ActivityNotFoundException; other exceptions reach the caller's catch.
     */
    private fun openApp(): Boolean {
        var ok = true
        androidPackageName?.let { packageName: String ->
            val manager = host.packageManager
            try {
                val i = manager.getLaunchIntentForPackage(packageName)
                    ?: return false
                i.addCategory(Intent.CATEGORY_LAUNCHER)
                host.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                ok = false
            }
        } ?: run {

            ok = false
        }

        return ok
    }

    private fun launchMarket(): Boolean {
        var ok = false
        androidPackageName?.let { packageName: String ->
            try {
                val intent = Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.data = Uri.parse("market://details?id=$packageName");
                host.startActivity(intent)
                ok = true
            } catch (ex: Exception) {
                toast("" + ex.message)
            }

        }

        return ok
    }
}
