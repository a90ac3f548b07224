/*
 * Builds an ACFirebaseEvent from a name and string pairs, writing them into its Bundle in argument
 * order, so a repeated key keeps its last value and no pairs leave the bundle empty.
 */
package com.velvetro.acframework.analytics

object ACFirebaseEventBundler {

    const val TAG = "ACFirebaseEventBundler"

    fun from(name: String, vararg values: Pair<String, String?>): ACFirebaseEvent {
        val fbEvent = ACFirebaseEvent(name)

        val bundle = fbEvent.bundle
        for (p in values) {
            val key = p.first
            var value = p.second
            if (value == null) {
                // Bundle values can't be null, store a placeholder instead
                value = "NO_VALUE"
            }
            bundle.putString(key, value)
        }


        return fbEvent
    }
}
