package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONObject
import java.util.Stack

/** Links and tags, matched ahead of a name so that they are kept as they are. */
private const val LINKS_AND_TAGS = "(?s)<[aA]\\b.*?</[aA]>|<[^>]*>|"

/**
 * The pediatric flag and content provider are kept so linked text can be rebuilt from current
 * dosages on each call.
 */
class SCTopic_Advice(jso: JSONObject, val isPeds: Boolean, val cp: SCContentProvider) : JsonableBase() {
    var title: String? = null
    var text: String? = null
    var footer: String? = null

    init {
        fromJSON(jso)
    }

    fun getAdjustedText(): String {
        val dosages = cp.getDosages(isPeds)

        var txt = text ?: ""

        if (dosages != null) {
            for (dfd in dosages) {
                if (dfd.nameGeneric.length > 0) {
                    // Names match as literal text, and never inside a tag or a link already there.
                    txt = Regex(LINKS_AND_TAGS + Regex.escape(dfd.nameGeneric)).replace(txt) { if (it.value.startsWith("<")) it.value else "<a href=\"dosage://" + dfd.nameGeneric + "\">" + dfd.nameGeneric + "</a>" }

                    txt = Regex(LINKS_AND_TAGS + Regex.escape(dfd.nameGeneric.lowercase())).replace(txt) { if (it.value.startsWith("<")) it.value else "<a href=\"dosage://" + dfd.nameGeneric + "\">" + dfd.nameGeneric.lowercase() + "</a>" }

                }

                dfd.getNameBrandList()?.let {
                    val brands = it
                    var s = 0
                    val e = brands.size
                    while (s < e) {
                        txt = Regex(LINKS_AND_TAGS + Regex.escape(brands[s])).replace(txt) { if (it.value.startsWith("<")) it.value else "<a href=\"dosage://" + dfd.nameGeneric + "\">" + brands[s] + "</a>" }
                        s++
                    }
                }
            }
        }
        return txt
    }

    /**
     * Rewrites list markup by hand: ol items get numbers, ul items bullets, both indented by
     * nesting depth; other tags are copied through.
     */
    val adviceEmail: String
        get() {
            var text = text
            var sb = StringBuilder(text?.length ?: 64)
            var p: Tag = Tag()
            p.start = 0
            var s: Int
            var parent = 0
            var child = 0
            var num = 0
            var t = Stack<Tag>()
            s = parent
            while (s >= 0) {
                parent = s
                p = getNextTag(text ?: "", parent)
                s = p.start
                // No further tag, or a "<" with no closing bracket: the rest is copied as it is.
                if (s < 0 || p.end < 0) {
                    sb.append(text?.substring(parent) ?: "")
                    break
                }
                // Copies the text between the previous tag end and this tag start unchanged.
                sb.append(if (text != null) text.substring(parent, p.start) else null)

                // Lists and indentation are written out by hand with spaces, numbers and bullets.
                if ("ol" == p.name) {
                    ++child
                    sb.append("<br>")
                    t.push(p)
                    num = 1
                } else if ("li" == p.name) {
                    // An li outside any ol or ul gets a bullet.
                    if ("ol" == t.lastOrNull()?.name) {
                        addTabs(sb, child)
                        sb.append("<br>")
                        sb.append(num.toString())
                        sb.append(".&nbsp;&nbsp")
                        ++num
                    } else {
                        sb.append("<br>")
                        addTabs(sb, child)
                        sb.append("&bull;&nbsp;&nbsp;")
                    }
                } else if ("ul" == p.name) {
                    ++child
                    t.push(p)
                } else if ("/li" == p.name) {

                } else if ("/ul" == p.name) {
                    if (t.removeLastOrNull() != null) --child
                } else if ("/ol" == p.name) {
                    if (t.removeLastOrNull() != null) --child
                } else {
                    sb.append("<" + p.name + ">")
                }

                // Resumes just past the closing bracket.
                s = p.end + 1
            }

            return sb.toString()
        }

    private inner class Tag {
        var start: Int = -1
        var end: Int = -1
        var name: String = ""
        var open: Boolean = false

        fun length(): Int {
            return end - start
        }
    }

    private fun getNextTag(src: String, from: Int): Tag {
        val retVal = Tag()
        retVal.start = src.indexOf("<", from)
        if (retVal.start > -1) {
            // The closing bracket is searched for from the tag start, so a stray ">" in the text
            // before the tag is not taken for its end.
            retVal.end = src.indexOf(">", retVal.start)
            if (retVal.end > retVal.start) {
                retVal.name = src.substring(retVal.start + 1, retVal.end).lowercase()
                if (retVal.name.startsWith("/")) {
                    retVal.open = true
                }
            }
        }

        return retVal
    }

    private fun addTabs(sb: StringBuilder, lvl: Int) {
        for (i in 0 until lvl) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Applied once at load, so getAdjustedText matches dosage names against the replaced
            // spelling.
            text = text?.replace("Ibuprofeno", "Ibuprofén")
            text = text?.replace("ibuprofeno", "ibuprofén")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
