/*
 * Shows the symptoms instructions menu as an expanded list and logs which instruction entry the
 * user opens. setMenu must be called before the view is created, because the title and the list
 * adapter are taken from the menu then; without a menu or a host the list stays empty. Tapping a
 * row runs its action and, for show-view actions, logs the resource and title. The header button
 * goes back to the root screen.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

/**
 * The screen for symptoms instructions
 */
class CCFragSymptomsInstructions : CCBaseFragment()
{
    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var listView: ExpandableHeightListView? = null
    /**
     * Clicks read rows through this field rather than through the local adapter.
     */
    internal var adapter: CCListMenuAdapter? = null
    private var menu: CCAPIMenu? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read before inflation, so a menu set later leaves the title empty.
        val title = menu?.title ?: ""
        this.title = title

        val contentsView = inflater.inflate(R.layout.ac_frag_section_menu, container, false)

        iconBtnMainMenu = contentsView.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = contentsView.findViewById(R.id.btn_main_menu)
        listView = contentsView.findViewById(R.id.list)

        ccHost?.apply()
        host@{
            menu?.let()
            {
                // Built from the menu and the host, with no alternate adapter chosen here.
                val ccAdapter = CCListMenuAdapter(it, this@host)
                this@CCFragSymptomsInstructions.adapter = ccAdapter

                listView?.apply()
                {
                    adapter = ccAdapter
                    isExpanded = true

                    setOnItemClickListener { adapterView, view, position, id ->
                        val item = this@CCFragSymptomsInstructions.adapter?.getItem(position)

                        if(item is CCAPIElement)
                        {
                            val action = item.makeCCAction(this@host)
                            // The action executes before the event is logged, and the same
                            // subclass action is read again below for logging.
                            action.subclassAction.execute()

                            val subAction = action.subclassAction

                            // Only actions that show a view are logged; other actions run without
                            // an event.
                            if(subAction is ACShowViewAction)
                            {
                                val resource = subAction.resource
                                val menuTitle = subAction.title

                                firebaseEvent("view_symptoms_instructions", "id" to resource, "title" to menuTitle)
                            }
                        }
                    }
                }
            }
        }

        // Set menu button icons
        iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        iconBtnMainMenu?.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-th")

        // Returns to the root of the host's screen stack.
        btnMainMenu?.setOnClickListener { ccHost?.popToRoot() }

        return contentsView
    }

    fun setMenu(menu: CCAPIMenu)
    {
        // Takes effect only if called before onCreateView; it does not refresh a list that already
        // exists.
        this.menu = menu
    }

    override fun onStart()
    {
        super.onStart()

        // No screen view is logged when no menu was set.
        menu?.let()
        {
            firebaseScreenView(it.title)
        }
    }
}
