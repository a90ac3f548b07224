/*
 * Builds a symptom topic from JSON by reading the object under "topic" and filling this instance
 * from it, first through fromJSONShallow and then through one optional key after another. Nested
 * objects become SCTopic_AltTopic, SCTopic_Def and SCTopic_Advice values, and arrays become lists
 * of strings, dispositions, first-aid entries and images. The content provider cp is only handed
 * on to the advice, and each disposition gets a reference back to this topic.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import android.util.Log
import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import org.json.JSONException
import org.json.JSONObject

class SCTopic(jso: JSONObject, val cp: SCContentProvider) : JsonableBase() {
    var id: String? = null
    var gender: String? = null
    var title: String? = null

    var altTopic: SCTopic_AltTopic? = null
        private set
    var definition: SCTopic_Def? = null
        private set
    var isPediatric = false

    var advice: SCTopic_Advice? = null
        private set
    var background: String? = null
    var disclaimer: String? = null
    var copyright: String? = null
    val firstAid: MutableList<SCTopic_FirstAid> = ArrayList()
    val images: MutableList<SCTopic_Image> = ArrayList()
    val dispositions: MutableList<SCTopic_Disposition> = ArrayList()
    val bodyareas: MutableList<String> = ArrayList()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the lists above
     * already exist when fromJSON fills them; moving this block above them would leave them null
     * when fromJSON runs.
     */
    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // A missing or non-object "topic" key throws here into the outer catch, so nothing
            // after it is read and every field keeps its default.
            var obj = jso.getJSONObject("topic")
            fromJSONShallow(obj)

            if (obj.has(PROP_ALT_TOPICS)) {
                val objAlt = obj.getJSONObject(PROP_ALT_TOPICS)
                altTopic = SCTopic_AltTopic(objAlt)
            }

            if (obj.has(PROP_DEFINITION)) {
                val objDef = obj.getJSONObject(PROP_DEFINITION)
                definition = SCTopic_Def(objDef)
            }

            // Read before the advice, which is given this flag when it is built; reversing the two
            // would hand it the default false.
            if (obj.has(PROP_PEDIATRIC)) {
                isPediatric = obj.getBoolean(PROP_PEDIATRIC)
            }

            if (obj.has(PROP_ADVICE)) {
                val objs = obj.getJSONObject(PROP_ADVICE)
                advice = SCTopic_Advice(objs, isPediatric, cp)
            }

            if (obj.has(PROP_BODY_AREAS)) {
                // A bad entry stops only this array: entries read before it stay, and later
                // sections are still parsed. For example, three dispositions whose second is not
                // an object leave a list of one.
                try {
                    var arr = obj.getJSONArray(PROP_BODY_AREAS)
                    // Each list is cleared before filling, so a repeated fromJSON replaces its
                    // contents instead of appending.
                    bodyareas.clear()
                    var sz = arr.length()
                    for (i in 0 until sz) {
                        bodyareas.add(arr.getString(i))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, TAG + " " + e.message)
                }
            }

            if (obj.has(PROP_DISPOSITIONS)) {
                try {
                    var arr = obj.getJSONArray(PROP_DISPOSITIONS)
                    dispositions.clear()
                    var sz = arr.length()
                    for (i in 0 until sz) {
                        // Each disposition gets this topic as its parent while the topic is still
                        // being built.
                        dispositions.add(SCTopic_Disposition(arr.getJSONObject(i), this))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, TAG + " " + e.message)
                }
            }

            if (obj.has(PROP_FIRST_AID)) {
                try {
                    var arr = obj.getJSONArray(PROP_FIRST_AID)
                    firstAid.clear()
                    var sz = arr.length()
                    for (i in 0 until sz) {
                        firstAid.add(SCTopic_FirstAid(arr.getJSONObject(i)))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, TAG + " " + e.message)
                }
            }

            if (obj.has(PROP_IMAGES)) {
                try {
                    var arr = obj.getJSONArray(PROP_IMAGES)
                    images.clear()
                    var sz = arr.length()
                    for (i in 0 until sz) {
                        images.add(SCTopic_Image(arr.getJSONObject(i)))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, TAG + " " + e.message)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        const val TAG: String = "SCTopic"
        protected const val PROP_ALT_TOPICS: String = "alternatetopics"
        protected const val PROP_DEFINITION: String = "definition"
        protected const val PROP_PEDIATRIC: String = "pediatric"
        protected const val PROP_ADVICE: String = "advice"
        protected const val PROP_BODY_AREAS: String = "bodyareas"
        protected const val PROP_DISPOSITIONS: String = "dispositions"
        protected const val PROP_FIRST_AID: String = "firstaid"
        protected const val PROP_IMAGES: String = "images"
    }
}
