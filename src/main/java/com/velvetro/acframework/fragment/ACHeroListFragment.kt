/*
 * Shows a hero image, a header and a list of action cells from an ACHeroList, and builds that list
 * from a JSON config file named by the fragment's ShowViewAction when none was set. onCreateView
 * inflates the layout, loads the list, gives its cells to an ACHeroListAdapter and wires item
 * clicks. Each tap calls onItemClicked and then runs the cell's action, and handleCustomAction
 * follows when execute returns false. The addActionElement overloads append navigation cells to
 * the current list.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACActionLayoutIcon
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACHeroList
import com.velvetro.acframework.data.ACHeroListAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACShowViewAction

class ACHeroListFragment : ACBaseFragment()
{
    protected var heroList : ACHeroList? = null

    companion object {
        private const val TAG = "ACHeroListFragment"
    }
    protected var adapter: ACHeroListAdapter? = null

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        // The base view is thrown away; the super call runs for its title handling.
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.frag_ac_hero_list, container, false)
        val heroImg = rootView.findViewById<ImageView>(R.id.hero)
        //create the adapter
        adapter = ACHeroListAdapter(inflater)
        //see if we're instantiated from an action
        if (heroList == null) {
            // The list is loaded from the action only when none was set before, so an earlier list
            // is kept.
            getHeroListFromAction()
        }
        // If no list is available, the layout comes back without an adapter or click handling.
        heroList?.run {
            //set the image (if any)
            image?.name?.run{
                // Image names are looked up under the img/ folder, so the name hero.png becomes
                // img/hero.png.
                setDrawable(acHost?.applicationContext, "img/" + this, heroImg)
            }
            //set the title
            rootView.findViewById<TextView>(R.id.list_header).text = title
            //pass the array-array to the adapter
            adapter?.list = cells
            val listView = rootView.findViewById<ListView>(R.id.list)
            listView.setAdapter(adapter)
            //setup click
            listView.setOnItemClickListener(object: AdapterView.OnItemClickListener {
                override
                    fun onItemClick(parent: AdapterView<*>?, view: View?,position: Int, id: Long) {
                        if (adapter != null) {
                            val actionElement = adapter?.getACActionElement(position)
                            val action = actionElement?.action?.subclassAction
                            onItemClicked()
                            // A null action skips both execution and the fallback, and the
                            // fallback runs only when execute returns false.
                            if (action != null && !action.execute()) {
                                handleCustomAction(action)
                            }
                        }
                    }
            })
            }

            return rootView
    }

    //use the action's resource to create a hero list
    protected fun getHeroListFromAction() {

        //check if called by an action object
        showViewAction?.run{
            resource?.let{ res ->
                //get the raw json
                acHost?.run{
                    // The action's resource names a file under config/fragment; a null result
                    // leaves heroList null.
                    val fileJson = getFileJSON(applicationContext, "config/fragment", res)
                    fileJson?.let{heroList = ACHeroList(this, it)}
                }
            }
        }
    }


    protected fun addActionElement(title: String, fragName: String, fontName: String?, iconName: String, iconChar: String?, iconColor: String, disclosure: Boolean) {
        // Without both a font and a glyph the cell gets no icon, and iconName and iconColor are
        // ignored.
        if (fontName === null || iconChar === null) {
            addActionElement(title, fragName, null)
        } else {
            val icon = ACActionLayoutIcon()
            icon.font = fontName
            icon.name = iconName
            icon.character = iconChar
            icon.color = iconColor
            addActionElement(title, fragName, icon)
        }
    }

    protected fun addActionElement(title: String, fragName: String, icon: ACActionLayoutIcon?) {
        acHost?.run{
            // Nothing is built while detached from a host; if heroList is null the element is
            // built but never added.
            val actionElement = ACActionElement(this)
            val style = ACElementLayout()
            style.title = title
            // Every cell gets the same fixed disclosure settings.
            style.setDisclosureInfo("ionicons", "", "&#xf125;", "&#xf125;")
            style.icon = icon
            actionElement.layout = style
            // The cell's action carries fragName as its view and uses the cell's title.
            val action = ACShowViewAction(this)
            action.view = fragName
            action.title = title
            actionElement.action = action
            heroList?.addCell(actionElement)
        }
    }

    private fun handleCustomAction(action: ACAction?) {
        // This only logs the action type; no default handling follows.
        Log.e(TAG, "handleCustomAction():: NO default action for " + action?.type)
    }

    /**
     * An empty hook that runs before each tapped cell's action.
     */
    protected fun onItemClicked() {}
}
