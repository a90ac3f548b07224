/*
 * Holds the colours and labels used to fill a text template, then substitutes them into a given
 * string. The constructor overwrites most defaults with the host's theme colours and localized
 * strings, and it reads body-area text from the host's content provider. stringReplace then swaps
 * each placeholder key for its stored value. It also picks a height scale from the device aspect
 * ratio, which is fixed at construction.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R

class SCHomunculus (deviceAspectRatio: CCHostActivity.CCAspectRatio, host: CCHostActivity) {
    private val deviceAspectRatio: CCHostActivity.CCAspectRatio
    /**
     * The highlight, face, body and button-highlight text colours are fixed here, and init does
     * not override them.
     */
    private val homunculus_highlight = "#fff"
    private val homunculus_face = "#024379"
    private val homunculus_body = "#0275d8"
    /**
     * Every var default here is replaced in init before stringReplace can run.
     */
    private var homunculus_text = "#333092"
    private var button_text = "#FFFFFF"
    private var button_bg = "#333092"
    private val buttonHighlight_text = "#FFFFFF"
    private var buttonHighlight_bg = "#201673"
    private var zoom = "#333092"
    private var zoomHighlight = "#333092"

    private var skin = "Skin"
    private var select_a_bodyarea = "Select a Body Area"
    private var select_a_headarea = "Select a Head Area"
    private var head = "'Head'"
    private var bodyArea1 = ""

    companion object {
        private const val homunculus_highlight_key = "{{ homunculus.highlight }}"
        private const val homunculus_face_key = "{{ homunculus.face }}"
        private const val homunculus_body_key = "{{ homunculus.body }}"
        private const val homunculus_text_key = "{{ homunculus.text }}"
        private const val button_text_key = "{{ button.text }}"
        private const val button_bg_key = "{{ button.bg }}"
        private const val buttonHighlight_text_key = "{{ buttonHighlight.text }}"
        private const val buttonHighlight_bg_key = "{{ buttonHighlight.bg }}"
        private const val zoom_key = "{{ zoom }}"
        private const val zoomHighlight_key = "{{ zoomHighlight }}"
        private const val skin_key = "{{ skin }}"
        private const val select_a_bodyarea_key = "{{ select_a_body_area }}"
        private const val select_a_headarea_key = "{{ select_a_head_area }}"
        private const val head_key = "{{ head }}"
        private const val bodyarea1_key = "{{ bodyarea1 }}"
        private const val height_key = "{{ height }}"
        /**
         * These scale values go into the height placeholder: 0.8 for SHORT, 0.9 for LONG and 1.0
         * for XLONG.
         */
        private const val DOC_HEIGHT_SHORT = "0.8"
        private const val DOC_HEIGHT_LONG = "0.9"
        private const val DOC_HEIGHT_XLONG = "1.0"
    }

    init {
        this.deviceAspectRatio = deviceAspectRatio

        homunculus_text = host.getHTMLColor("contentText")
        button_text = host.getHTMLColor("primaryContrast")
        button_bg = host.getHTMLColor("primary")
        buttonHighlight_bg = host.getHTMLColor("darkPrimary")
        zoom = host.getHTMLColor("primary")
        zoomHighlight = host.getHTMLColor("darkPrimary")

        skin = host.getString(R.string.label_skin)
        select_a_bodyarea = host.getString(R.string.label_select_body_area)
        select_a_headarea = host.getString(R.string.label_select_head_area)
        head = host.getString(R.string.label_head)
        // Falls back to an empty string when the provider is null or returns null, so the
        // placeholder is replaced with nothing rather than left in.
        bodyArea1 = host.scContentProvider?.getBodyAreaText() ?: ""
    }

    // Fills the template placeholders with the theme colours and labels
    fun stringReplace(inStr: String?): String? {
        var ret: String? = null

        // Null input gives null output, and an empty string comes back empty.
        if (inStr == null) {
            return null
        }

        // Each replace works on the previous result and swaps every occurrence. So a label value
        // that itself contained a later key, such as "{{ head }}", would be substituted too.
        ret = inStr.replace(homunculus_highlight_key, homunculus_highlight)
            .replace(homunculus_face_key, homunculus_face)
            .replace(homunculus_body_key, homunculus_body)
            .replace(homunculus_text_key, homunculus_text)
            .replace(button_text_key, button_text)
            .replace(button_bg_key, button_bg)
            .replace(buttonHighlight_text_key, buttonHighlight_text)
            .replace(buttonHighlight_bg_key, buttonHighlight_bg)
            .replace(zoom_key, zoom)
            .replace(zoomHighlight_key, zoomHighlight)
            .replace(skin_key, skin)
            .replace(select_a_bodyarea_key, select_a_bodyarea)
            .replace(select_a_headarea_key, select_a_headarea)
            .replace(head_key, head)
            .replace(bodyarea1_key, bodyArea1)

        // The ratio is fixed at construction, so a different scale needs a new SCHomunculus.
        when (deviceAspectRatio) {
            CCHostActivity.CCAspectRatio.XLONG -> {
                ret = ret.replace(height_key, DOC_HEIGHT_XLONG)
            }
            CCHostActivity.CCAspectRatio.LONG -> {
                ret = ret.replace(height_key, DOC_HEIGHT_LONG)
            }
            CCHostActivity.CCAspectRatio.SHORT -> {
                ret = ret.replace(height_key, DOC_HEIGHT_SHORT)
            }
        }

        return ret
    }
}
