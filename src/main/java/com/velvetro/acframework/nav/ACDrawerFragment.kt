/*
 * Hosts the navigation drawer: it shows a logo, the app name with its version, and a list of
 * entries built from an ACNav. A host activity is picked up in onAttach, and setNav must be called
 * before onCreateView, because the logo and the list cells are read only when the view is created.
 * Tapping an entry runs that entry's action and then closes the drawer. A leftward swipe of more
 * than 80 pixels on either the background or the list also closes the drawer through the host.
 */
package com.velvetro.acframework.nav

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.buildFilePath
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACDrawerAdapter
import com.velvetro.acframework.data.ACNav

class ACDrawerFragment : Fragment() {

    /**
     * This is read only in onCreateView, so calling setNav after the view exists changes neither
     * the logo nor the list.
     */
    private var nav: ACNav? = null
    /**
     * This is assigned only when the attached activity is an ACHostActivity. While it is null,
     * every host-dependent call here does nothing.
     */
    internal var host: ACHostActivity? = null

    private var adapter: ACDrawerAdapter? = null
    private var menu: ViewGroup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val v: View = inflater.inflate(R.layout.ac_frag_drawer, container, false)

        val logo = v.findViewById<ImageView>(R.id.logo_main)
        val path: String = nav?.logo ?: ""
        host?.let { setDrawable(it, buildFilePath(it,"config/img", path), logo) }

        val versionLbl = v.findViewById<TextView>(R.id.version)

        // This default remains if host is null, if the lookup throws (the exception is swallowed
        // below), or if versionName is null.
        var version = "0.0"

        try {
            val pm = host?.getPackageManager()
            val info = if (host != null && pm != null) pm.getPackageInfo(host!!.getPackageName(), 0) else null
            if (info != null) {
                version = info.versionName ?: "0.0"
            }
        } catch (ex: Exception) {
            // do nothing
        }

        versionLbl.text = "${host?.getString(R.string.app_name)}\nVersion $version"

        // A new adapter is made for each view; any highlight call made before this point is lost
        // because adapter was still null.
        this.adapter = ACDrawerAdapter(inflater)
        adapter?.list = nav?.cells

        this.menu = v.findViewById<ViewGroup>(R.id.menu)
        // ACTION_DOWN stores x in xdn; on ACTION_UP, down at 300 and up at 200 gives dx -100 <
        // -80, hiding the drawer. Returning true consumes the gesture so the matching up event
        // arrives here.
        menu?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val posX = event.getAxisValue(MotionEvent.AXIS_X)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    xdn = posX
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val dx = posX - xdn
                    if (dx < -80.0f)
                        host?.hideDrawer()
                }
                return true
            }
        })

        val list = v.findViewById<ListView>(R.id.menu_list)

        list.adapter = this.adapter
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val ae: ACActionElement? = adapter?.getACActionElement(position)

                host?.let { activity ->
                    ae?.let {
                        val type = it.action?.type
                        Log.e(TAG, "$type")
                        // The comparison ignores case. Share and email entries run without moving
                        // the highlight. A null type is unequal to both names, so it is
                        // highlighted.
                        if(!type.equals("shareApplication", true) && !type.equals("sendEmail", true)){
                                 activity.highlightNavigationPos(position)
                        }
                        val action = it.getAction(activity)
                        action.execute()
                    }
                }

                // This runs after every tap, even when no element or host was found.
                hideDrawer()
            }
        }

        // This repeats the swipe check using vdn, but returns false so the list still scrolls and
        // delivers item clicks.
        list.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val posX: Float = event.getAxisValue(MotionEvent.AXIS_X)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    vdn = posX
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val dx = posX - vdn
                    if (dx < -80.0f)
                        host?.hideDrawer()
                }

                return false
            }
        })

        return v
    }

    /**
     * The host comes from getActivity(), not from the context parameter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = getActivity()
        if (activity is ACHostActivity) {
            this.host = activity
        }
        Log.d(TAG, "onAttach()::")
    }

    /**
     * This legacy overload performs the same host assignment for the Activity-based callback.
     */
    @Deprecated("Deprecated in Java")
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        val activity = getActivity()
        if(activity is ACHostActivity) host = activity
        Log.d(TAG, "onAttach()::")
    }

    /**
     * Each of these three delegates to the host and does nothing while host is null.
     */
    fun toggleDrawer() {
        host?.toggleDrawer()
    }

    fun hideDrawer() {
        host?.hideDrawer()
    }

    fun showDrawer() {
        host?.showDrawer()
    }

    fun setNav(nav: ACNav) {
        this.nav = nav
    }

    /**
     * This has no effect before onCreateView, while adapter is still null.
     */
    fun highlight(pos: Int) {
        adapter?.selected = pos
    }

    /**
     * These hold the ACTION_DOWN x positions: xdn for the background and vdn for the list, so each
     * listener measures its own swipe.
     */
    private var xdn = 0f
    private var vdn= 0f

    companion object {
        private val TAG = "ACDrawerFragment"
    }
}
