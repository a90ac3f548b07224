/*
 * Shows a scrim view that closes the drawer through the host when tapped. The host must be given
 * through setACHostActivity; until then, taps do nothing.
 */
package com.velvetro.acframework.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R

class ACSkrimFragment : Fragment() {

    private var host: ACHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v: View = inflater.inflate(R.layout.ac_frag_skrim, container, false)

         v.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 host?.hideDrawer()
             }
         })

        return v
    }

    /**
     * This is the only place host is set; the fragment does not take it from its activity.
     */
    fun setACHostActivity(host: ACHostActivity) {
        this.host = host
    }
}
