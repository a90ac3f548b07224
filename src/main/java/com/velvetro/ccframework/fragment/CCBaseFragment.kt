/*
 * A base fragment that looks up a CCHostActivity host when attached, fills in a blank title from
 * showViewAction, and passes analytics and icon requests on to that host. Both onAttach overloads
 * do the same work and store the host in ccHost, which every helper reads. The public applyIcon
 * picks an icon set from the name's prefix, and the private overload sets the matching typeface
 * and glyph text. When the host is missing or is not a CCHostActivity, the analytics and icon
 * helpers do nothing.
 */
package com.velvetro.ccframework.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.TextView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_ACMEDICALFONT
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

open class CCBaseFragment : ACBaseFragment() {
    protected var ccHost: CCHostActivity? = null

    @Suppress("DEPRECATION")
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        // The safe cast leaves ccHost null when the host is some other ACHostActivity, so later
        // helper calls are skipped rather than crashing.
        this.ccHost = acHost as? CCHostActivity
        // Only a blank title is replaced, so a title set earlier is kept; with no showViewAction
        // the title becomes an empty string.
        if (title.isBlank()) {
            title = showViewAction?.title ?: ""
        }
    }

    /**
     * Repeats the Activity overload, so whichever attach path runs, ccHost and the title are set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.ccHost = acHost as? CCHostActivity
        if (title.isBlank()) {
            title = showViewAction?.title ?: ""
        }
    }

    /**
     * The pairs are spread unchanged into the host call; a null name is logged and the event is
     * dropped.
     */
    fun firebaseEvent(name: String?, vararg values: Pair<String, String?>) {
        if (name != null) {
            ccHost?.firebaseEvent(name, *values)
        } else {
            Log.e(TAG, "NAME WAS NULL for firebaseEvent!")
        }
    }

    fun firebaseScreenView(title: String?) {
        // A null title is reported as an empty screen name.
        ccHost?.firebaseScreen(title ?: "")
    }

    /**
     * The prefix check is case-sensitive: "fa-times" goes to fontawesome, while "FA-times" or
     * "md-x" is logged and the view is left unchanged.
     */
    fun applyIcon(view: TextView?, characterName: String) {
        if (view == null) {
            return
        }
        //try to determine which library it is from, based on naming convention
        if (characterName.startsWith("fa-")) {
            applyIcon(view, "fontawesome", characterName)
        }
        else if (characterName.startsWith("ion-")) {
            applyIcon(view, "ionicons", characterName)
        }
        else if (characterName.startsWith("ac-")) {
            applyIcon(view, "ac-medical-font", characterName)
        }
        else {
            Log.e("ACBAseFragment", "invalid characterName: $characterName")
        }
    }

    /**
     * Each font name is paired with its own getIcon code (ICONSET_FONTAWESOME, ICONSET_IONICONS,
     * ICONSET_ACMEDICALFONT); changing one side without the other mismatches typeface and glyph.
     */
    private fun applyIcon(view: TextView, fontName: String, characterName: String) {
        // ccHost is copied into a local so the smart cast holds; with no host the view is not
        // touched.
        val host = this.ccHost
        if (host != null) {
            when(fontName) {
                "ionicons"          -> {
                    // If typefaceManager is null the typeface is set to null, but the glyph text
                    // is still applied.
                    view.typeface   = host.typefaceManager?.getTypefaceSafe("ionicons")
                    view.text       = host.getIcon(ICONSET_IONICONS, characterName)
                }
                "fontawesome"       -> {
                    view.typeface   = host.typefaceManager?.getTypefaceSafe("fontawesome")
                    view.text       = host.getIcon(ICONSET_FONTAWESOME, characterName)
                }
                "ac-medical-font"   -> {
                    view.typeface   = host.typefaceManager?.getTypefaceSafe("ac-medical-font")
                    view.text       = host.getIcon(ICONSET_ACMEDICALFONT, characterName)
                }
                else                -> {
                    Log.e("ACBAseFragment", "invalid fontName ${fontName}")
                }
            }
        }
    }
    companion object {
        private const val TAG = "CCBaseFragment"
    }
}
