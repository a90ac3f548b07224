/*
 * Builds the initial disclaimer template from special topic "317s" and rewords it for hosts that
 * are not pediatric. Nothing is set unless the host casts to CCHostActivity. Otherwise the style,
 * title and text all stay unset.
 */
package com.velvetro.ccframework.mustache

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.mustache.ACMustacheObj
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.data.content.SCSpecialTopic

class InitialDisclaimerObj(acHost:ACHostActivity) : ACMustacheObj() {
    private var host:CCHostActivity? = null
    private var mTopic:SCSpecialTopic? = null

    var title:String? = null
    var text:String? = null
    var copyright:String? = null

    init {
        host = acHost as? CCHostActivity

        host?.let{ h ->
            setMustacheStyle(InitialDisclaimerStyle(h))

            mTopic = h.scContentProvider?.getSpecialTopic("317s")

            // When isPeds is false, every occurrence of one localized phrase in the topic text is
            // replaced with another. The result is written back onto the topic object itself, so
            // the object returned by the provider is changed in place.
            if (!h.isPeds) {
                mTopic?.let{ st ->
                    var nText = st.text

                    if (nText != null) {
                        nText = nText.replace(
                            h.getString(R.string.with_context_initial_disclaimer_your),
                            h.getString(R.string.with_context_initial_disclaimer_you_or_your)
                        )
                    }

                    st.text = nText
                }

            }

            title = mTopic?.title
            text = mTopic?.text
        }

    }
}
