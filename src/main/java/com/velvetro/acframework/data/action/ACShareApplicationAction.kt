/*
 * Loads a list of share methods from JSON and, on execute, shows an ACShareSheet that is given
 * this action, through the host's support fragment manager under the tag shareApplication.
 */
package com.velvetro.acframework.data.action

import org.json.JSONObject

class ACShareApplicationAction(host: com.velvetro.acframework.ACHostActivity) :
    ACAction(host, ACTION_TYPE_SHARE_APPLICATION) {

    companion object {

        const val ACTION_TYPE_SHARE_APPLICATION = "shareApplication"

        protected const val PROP_SHARE_METHODS = "shareMethods"

    }


    internal var methods: MutableList<com.velvetro.acframework.data.ACActionElement>? = null

    override fun fromJSON(jso: JSONObject) {
        try {

            super.fromJSON(jso)
            // Without a shareMethods array, methods keeps its previous value, which is null for a
            // new object. Each item becomes an ACActionElement filled from its own JSON; if one
            // throws, the catch keeps the items added so far.
            if (jso.has(PROP_SHARE_METHODS)) {
                val methodArray = jso.getJSONArray(PROP_SHARE_METHODS)
                methods =
                    ArrayList(methodArray.length())
                val size = methodArray.length()
                for (i in 0 until size) {
                    val action = com.velvetro.acframework.data.ACActionElement(host)
                    val methodJSO = methodArray.getJSONObject(i)
                    action.fromJSON(methodJSO)
                    methods?.add(action)

                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Returns the field itself, not a copy.
     */
    fun getMethods(): List<com.velvetro.acframework.data.ACActionElement>? {
        return methods
    }

    override fun execute(): Boolean {
        val shareSheet = com.velvetro.acframework.fragment.ACShareSheet()
        shareSheet.setShareAction(this)
        shareSheet.show(host.supportFragmentManager, "shareApplication")
        return true
    }
}
