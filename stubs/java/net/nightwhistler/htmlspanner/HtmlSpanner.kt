// Stand-in for net.nightwhistler.htmlspanner, which no registry serves: fromHtml hands the HTML on
// to androidx.core.text.HtmlCompat.
package net.nightwhistler.htmlspanner

import android.text.Spanned

import androidx.core.text.HtmlCompat

class HtmlSpanner {
    fun fromHtml(html: String?): Spanned {
        return HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
