/*
 * Builds one disposition question from a JSON object and keeps a link to the SCTopic_Disposition
 * it belongs to. Construction runs fromJSON, which calls fromJSONShallow and then reads sequence
 * and urgentcare itself.
 */
package com.velvetro.ccframework.symptomchecker.data.content

import com.velvetro.acframework.json.JsonableBase

import org.json.JSONObject

class SCTopic_Disposition_Q(jso: JSONObject, topicDisposition: SCTopic_Disposition) : JsonableBase()
{
    var text: String? = null
    var seq: Int = 0
        private set
    var isUrgentCare: Boolean = false
        private set
    var id: String? = null
    var telemedicine: String? = null
    var firstaidtitle: String? = null
    var firstaidid: String? = null
    val topicDisposition: SCTopic_Disposition

    /**
     * Runs after the property initializers above, so values set by fromJSON are not reset to their
     * defaults.
     */
    init
    {
        this.topicDisposition = topicDisposition
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject)
    {
        try
        {
            fromJSONShallow(jso)

            // The sequence arrives as a string, e.g. "3" gives 3; a non-numeric value throws, the
            // exception is printed, and urgentcare is then skipped.
            if (jso.has(SCTopic_Disposition_Q.Companion.PROP_SEQUENCE))
                this.seq = Integer.parseInt(jso.getString(SCTopic_Disposition_Q.Companion.PROP_SEQUENCE))

            if (jso.has(SCTopic_Disposition_Q.Companion.PROP_URGENTCARE))
                this.isUrgentCare = jso.getBoolean(SCTopic_Disposition_Q.Companion.PROP_URGENTCARE)
        } catch (e: Exception)
        {
            e.printStackTrace()
        }

    }

    companion object
    {
        protected const val PROP_SEQUENCE = "sequence"
        protected const val PROP_URGENTCARE = "urgentcare"
    }
}
