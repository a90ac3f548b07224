/*
 * A base dialog fragment that, when attached, keeps its activity as host if that activity is an
 * ACHostActivity, and draws without a frame using the dialog_base style. Both onAttach overloads
 * set the host, so either attach path records it; under any other activity host stays null.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

/**
 * A dialog fragment that keeps a reference to its ACHostActivity
 */
open class ACActionSheet : DialogFragment()
{
    protected var host : ACHostActivity? = null

    override
    fun onAttach(activity: Context) {
        super.onAttach(activity)
        if (activity is ACHostActivity) {
            host = activity
        }
    }

    override
    fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ACHostActivity) {
            host = activity
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, for it to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_base)
    }
}
