package com.velvetro.ccframework.mustache

import android.util.Log

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

class SpecialTopicObj(
    acHost: ACHostActivity,
    resource: String,
    type: String
) : ACMustacheObj() {

    /**
     * Null when the given host is not a CCHostActivity; then every lookup is skipped and the
     * fields stay null, except where a branch assigns an empty string directly.
     */
    private var host: CCHostActivity? = null
    private var hyperlinkText: String? = null
    var text: String? = null
    var title: String? = null
    var imageref: String? = null
    var copyright: String? = null

    init {
        host = acHost as? CCHostActivity
        hyperlinkText = host?.getString(R.string.stringbuilder_tap_to_enlarge)
        setMustacheStyle(SpecialTopicStyle(host))
        when (type) {
            // The resource must parse as an integer here; the parse runs only when a content
            // provider exists, and a non-numeric key then throws NumberFormatException.
            MUSTACHE_ST_TYPE_PAM -> {
                val pamTopic = host?.scContentProvider?.getPAMTopic(resource.toInt())
                text = pamTopic?.text
                title = pamTopic?.title
                imageref = ""
                copyright = pamTopic?.copyright
            }
            MUSTACHE_ST_TYPE_IMAGE -> {
                host?.scContentProvider?.getImage(resource)?.let {
                    text = it.text
                    title = it.title
                    val ref = it.imageref
                    if (ref != null && ref.isNotEmpty()) {
                        imageref = "<a href=\"zoom://${it.id}?${host?.scContentProvider?.getLocalDrawableURL(ref)}${it.imageref}\">" +
                                "\n<img width=\"50%\" src=\"${host?.scContentProvider?.getLocalDrawableURL(ref)}${it.imageref}\" />" +
                                "</a>" +
                                "<p class=\"tap\"><a class=\"tap\" href=\"zoom://${it.id}?${host?.scContentProvider?.getLocalDrawableURL(ref)}${it.imageref}\">" +
                                hyperlinkText + "</a></p>"
                    } else {
                        imageref = ""
                    }
                    copyright = it.copyright
                }
            }
            MUSTACHE_ST_TYPE_ST -> {
                Log.e(TAG, "resource:" + resource)
                val specialTopic = host?.scContentProvider?.getSpecialTopic(resource)
                text = specialTopic?.text
                title = specialTopic?.title
                imageref = ""
                copyright = specialTopic?.copyright
            }
            MUSTACHE_ST_TYPE_CAUSES -> {
                text = host?.scContentProvider?.getTopic(resource)?.background
                title = ""
                imageref = ""
                copyright = ""
            }
            MUSTACHE_ST_TYPE_DOSAGE -> {
                val dosage = host?.scContentProvider?.getDosage(resource)
                text = dosage?.text
                title = dosage?.title
                imageref = ""
                copyright = dosage?.copyright
            }
        }
    }

    companion object {

        private const val TAG = "SpecialTopicObj"

        const val MUSTACHE_ST_TYPE_PAM = "specialtopic-pam"
        const val MUSTACHE_ST_TYPE_IMAGE = "specialtopic-fa"
        const val MUSTACHE_ST_TYPE_ST = "specialtopic-st"
        const val MUSTACHE_ST_TYPE_CAUSES = "specialtopic-c"
        const val MUSTACHE_ST_TYPE_DOSAGE = "specialtopic-d"

    }

}
