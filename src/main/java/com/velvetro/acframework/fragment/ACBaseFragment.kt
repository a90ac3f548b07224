/*
 * A base fragment that links to an ACHostActivity and uses it for navigation, analytics, toasts
 * and the nav bar. The title comes from the ShowViewAction set on the fragment, both when the
 * action is assigned and again in onCreateView. onResume then shows the nav bar and applies that
 * title unless the fragment is presented.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction

open class ACBaseFragment : Fragment()
{
	var acHost : ACHostActivity? = null
		protected set
	enum class NavMode
	{
		ROOT,
		PUSH,
		PRESENT,
		PRESENT_OVERLAY
	}

	open val backstackTag: String                  = "ACBaseFragment" //override me!
	var navMode : NavMode                       = NavMode.PUSH
	var title : String                          = ""
	var showViewAction : ACShowViewAction?      = null
		set(action) {
			field = action
			//see if the caller set a title
			try {
				// Only a non-null action title replaces the current one, so assigning an action
				// without a title keeps the old title.
				if (field?.title != null) title = field?.title ?: ""
			} catch (e: NullPointerException) {
				e.printStackTrace()
			}
		}

	var stackId: Int                    = -1

	companion object
	{
		const val TAG = "ACBAseFragment"

		//Checks to see if any of the passed objects are null
		//return true if ANY is null, otherwise false
		protected fun isAnyObjectNull(vararg objects: Any?): Boolean
		{
			// Returns true at the first null; with no arguments the result is false.
			for (obj in objects)
			{
				if (obj == null)
				{
					return true
				}
			}
			return false
		}
	}

	override
	fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
		//set the default title of the view
		val view = super.onCreateView(inflater, container, savedState)
		val action = showViewAction
		//see if the caller set a title
		if (action != null)
		{
			// Unlike the setter, a null action title here resets title to empty.
			title = action.title ?: ""
		}
		return view
	}

	override
	fun onAttach(context: Context)
	{
		super.onAttach(context)
		// This reads the fragment's activity instead of the passed context; acHost stays null when
		// that activity is not an ACHostActivity.
		val ctx = activity
		if (ctx is ACHostActivity)
		{
			acHost = ctx
		}
		Log.d(backstackTag, "onAttach(Context)::")
	}

	override
	fun onAttach(context: Activity)
	{
		super.onAttach(context)
		if (activity is ACHostActivity)
		{
			val act = activity
			acHost = act as ACHostActivity
		}
		Log.d(backstackTag, "onAttach(Activity)::")
	}

	fun close()
	{
		// Closing goes through the host's back handling, and nothing happens while detached.
		acHost?.onBackPressed()
	}

	protected fun analyticsScreenView(title : String)
	{
		acHost?.firebaseScreen(title)
	}

	protected fun analyticsEvent(category: String, action: String, label: String)
	{
		acHost?.firebaseEvent(category, "action" to action, "label" to label)
	}

	fun toast(text: String)
	{
		// The isAdded check keeps a fragment that is no longer attached from showing a toast.
		if (acHost != null && isAdded)
		{
			Toast.makeText(acHost, text, Toast.LENGTH_LONG).show()
		}
		else
		{
			Log.e(backstackTag, "toast():: Cannot create toast null host:" + text)
		}
	}

	open fun reload()
	{
		Log.e(backstackTag, "Must override ACBaseFragment.reload() in subclassed fragment!")
	}

	override
	fun onResume()
	{
		super.onResume()
		// Views presented with mode "present" and overlays leave the nav bar and title as they
		// are.
		if (showViewAction?.mode != "present" && navMode != NavMode.PRESENT_OVERLAY)
		{
			acHost?.showNavBar(true)

			if (title.isNotEmpty())
			{
				acHost?.setTitle(title)
			}
		}
	}

	fun onBackPressed() : Boolean
	{
		return true
	}
}
