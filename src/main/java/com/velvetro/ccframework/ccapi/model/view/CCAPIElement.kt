/*
 * Describes one JSON-backed menu element that can be shown as a dynamic menu row and turned into
 * an action. fromJSON fills it from a JSON object, including the nested icon, disclosure and
 * background image definitions and the list of values. makeCCAction later flattens the type, title
 * and values into the parameters of a CCAction.
 */
package com.velvetro.ccframework.ccapi.model.view

import com.velvetro.acframework.json.JsonIgnore
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import org.json.JSONException
import org.json.JSONObject

class CCAPIElement : JsonableBase(), DynamicMenuRow {
    @JsonIgnore
    override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.ROW

    /**
     * A null title shows as an empty row title.
     */
    @JsonIgnore
    override val rowTitle: String
        get() {
            return title ?: ""
        }
    override val rowTag = TAG_ROW

    var type: String? = null
    var style: String? = null
    var title: String? = null
    var subtitle: String? = null
    var icon: CCAPIIconDef? = null
    var disclosure: CCAPIIconDef? = null
    var bg_color: String? = null
    var fg_color: String? = null
    var bg_img_def: CCAPIImageDef? = null
    var bg_img = 0

    /**
     * Computed from the title's hash on first read and fixed after that, so a title changed after
     * id is read keeps the old id; a null title gives 0.
     */
    @JsonIgnore
    override val id: Long by lazy { this.title?.hashCode()?.toLong() ?: 0 }

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        // Each nested definition is parsed in its own try, so a missing or malformed one is
        // skipped and leaves that property as it was before the call.
        try {
            val iconDef = CCAPIIconDef()
            iconDef.fromJSON(jso.getJSONObject(PROP_ICON))
            icon = iconDef
        } catch (ex: Exception) {
        }
        try {
            val iconDef = CCAPIIconDef()
            iconDef.fromJSON(jso.getJSONObject(PROP_DISCLOSURE))
            disclosure = iconDef
        } catch (ex: Exception) {
        }
        try {
            val imgDef = CCAPIImageDef()
            imgDef.fromJSON(jso.getJSONObject(PROP_BG_IMG_DEF))
            bg_img_def = imgDef
        } catch (ex: Exception) {
        }

        // The values array is read outside any try, so fromJSON throws when it is absent; single
        // entries that fail to parse are dropped and the rest keep their order.
        val vals = jso.getJSONArray(PROP_VALUES)
        values.clear()
        val paramCount = vals.length()
        for (i in 0 until paramCount) {
            try {
                val inPar = vals.getJSONObject(i)
                val par = CCAPIValue()
                par.fromJSON(inPar)

                values.add(par)
            } catch (ex: Exception) {
            }
        }
    }

    var values: MutableList<CCAPIValue> = mutableListOf()

    /**
     * Only values typed "string" or "int" become parameters, both stored as the raw value under
     * their name, or under an empty key when the name is null. A later value with the same name
     * overwrites an earlier one, and a value named "type" or "title" replaces the element's own.
     */
    fun makeCCAction(ccHost: CCHostActivity): CCAction {
        val params = JSONObject()
        try {
            params.put("type", this.type)
            params.put("title", this.title)
            for (pair in this.values) {
                if (pair.type.equals("string")) {
                    params.put(pair.name ?: "", pair.value)
                }
                if (pair.type.equals("int")) {
                    params.put(pair.name ?: "", pair.value)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val ccAction = CCAction(ccHost)
        ccAction.fromJSON(params)
        return ccAction
    }

    /**
     * Returns the first value whose name equals the argument, so a null argument matches a value
     * with a null name.
     */
    fun getValueByName(name: String?): CCAPIValue? {
        for (cur in values) {
            if (cur.name == name) {
                return cur
            }
        }
        return null
    }

    /**
     * Values are appended as name:value pairs separated by commas.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("t:")
            .append(title)
            .append(", st:")
            .append(subtitle)
            .append(", i:")
            .append(icon?.name)
            .append(", d:")
            .append(disclosure?.name)
            .append(", bg:")
            .append(bg_color)
            .append(", bgi:")
            .append(bg_img)
            .append(", t:")
            .append(type)
            .append(", st:")
            .append(style)
            .append(", ")
            .append(
                values.joinToString(transform = {
                    it.name + ":" + it.value
                })
            )
        return sb.toString()
    }

    companion object {
        const val TAG_ROW = "R"

        const val PROP_ICON = "icon"
        const val PROP_DISCLOSURE = "disclosuer"
        const val PROP_BG_IMG_DEF = "bg_img_def"
        const val PROP_VALUES = "values"
    }
}
