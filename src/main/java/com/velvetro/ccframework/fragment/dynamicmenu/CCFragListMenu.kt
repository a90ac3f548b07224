/*
 * Shows a dynamic menu as an expanded list whose rows come from the assigned menu, and turns row
 * taps into actions. The menu must be assigned before the view is created, because both the title
 * and the adapter are built from it then. With no menu or no host, the list gets no adapter and no
 * click handling. The kind of adapter depends on the view name of the action that opened this
 * screen. A tap runs the row's action, finds the row's section by scanning upward, and logs an
 * analytics event; a header button returns to the root screen, and the lifecycle hooks change the
 * host's right navigation.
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
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

open class CCFragListMenu : CCBaseFragment()
{
    companion object
    {
        private val TAG = CCFragListMenu::class.java.simpleName
        const val VIEW_NAME = "CCListMenu"
        // When the opening action's view equals this name, rows use the selectable contact adapter
        // and the opener's title is passed on to shown views.
        const val VIEW_NAME_ALT = "CCSelectableContactMenu"
    }

    private var btnMainMenu: LinearLayout? = null
    private var iconBtnMainMenu: TextView? = null
    private var listView: ExpandableHeightListView? = null
    /**
     * Read only in onCreateView, so it has to be assigned before the view is created; later
     * changes do not rebuild the list.
     */
    var menu: CCAPIMenu? = null
    /**
     * Click handling reads rows through this field rather than the local adapter, so taps always
     * use whatever adapter is stored here.
     */
    var adapter: CCListMenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)

        val contentView = inflater.inflate(R.layout.ac_frag_section_menu, container, false)

        // A missing menu gives an empty screen title.
        val title = menu?.title ?: ""
        this.title = title

        iconBtnMainMenu = contentView.findViewById(R.id.btn_main_menu_icon)
        btnMainMenu = contentView.findViewById(R.id.btn_main_menu)

        listView = contentView.findViewById(R.id.list)

        // Inside these blocks, this refers first to the host and then to the menu, and both are
        // handed to the adapter.
        ccHost?.apply()
        host@{
            menu?.apply()
            apiMenu@{
                var ccAdapter: CCListMenuAdapter

                try
                {
                    val showViewAction = this@CCFragListMenu.showViewAction
                    // Any exception while choosing or building the selectable adapter makes the
                    // code fall back to the plain list adapter.
                    ccAdapter = if(showViewAction?.view == VIEW_NAME_ALT)
                    {
                        CCSelectableContactMenuAdapter(this, this@host)
                    }
                    else CCListMenuAdapter(this, this@host)
                }
                catch(e: Exception)
                {
                    ccAdapter = CCListMenuAdapter(this, this@host)
                }
                this@CCFragListMenu.adapter = ccAdapter

                listView?.apply()
                {
                    adapter = ccAdapter
                    isExpanded = true

                    setOnItemClickListener { parent, view, position, id ->
                        val item = this@CCFragListMenu.adapter?.getItem(position)

                        if(item is CCAPIElement)
                        {
                            val action = item.makeCCAction(this@host)
                            val subAction = action.subclassAction

                            // Only with the selectable contact adapter does the shown view take
                            // the title of the action that opened this menu.
                            if(this@CCFragListMenu.adapter is CCSelectableContactMenuAdapter && subAction is ACShowViewAction)
                            {
                                subAction.title = this@CCFragListMenu.showViewAction?.title
                            }

                            // The action runs before the section lookup, so the event is logged
                            // only after it has executed.
                            subAction.execute()

                            // Walk back up the list to find the section the item belongs to
                            var appSection: String? = null
                            // Scanning starts at the clicked row and goes toward index 0, and
                            // stops at the first left-aligned header, the one the item sits under.
                            // With left headers at 0 and 5 and a click at 7, the result is the
                            // header at 5.
                            var index = position
                            while(index >= 0)
                            {
                                val item2 = this@CCFragListMenu.adapter?.getItem(index)
                                if(item2 is CCSectionMenuAdapter.SectionHeader)
                                {
                                    // Headers with any other alignment are passed over and do not
                                    // end the scan.
                                    if(item2.hdr_align == "left")
                                    {
                                        appSection = item2.hdr_title
                                        break
                                    }
                                }

                                index--
                            }

                            // The section is null when no left-aligned header lies at or above the
                            // row, for example a click at row 2 when the first left header is at
                            // 5.
                            firebaseEvent("select_from_dynamic_menu", "menu_title" to this@apiMenu.title, "section" to appSection, "item" to item.title)
                        }
                    }
                }
            }
        }

        // Set menu button icons
        iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        // Both the typeface and the glyph are null when there is no host.
        iconBtnMainMenu?.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-th")

        // Main menu button
        btnMainMenu?.setOnClickListener {
            // Returns to the root of the host's screen stack.
            ccHost?.popToRoot()
        }

        return contentView
    }

    override fun onStart()
    {
        super.onStart()

        // Runs on every start, before onResume sets the right navigation again.
        ccHost?.hideRightNav()

        // Logged on each start, with a null title when no menu is set.
        firebaseScreenView(menu?.title)
    }

    override fun onResume()
    {
        super.onResume()

        // Runs after onStart has hidden the right navigation, so each resume ends with the
        // tutorial entry shown.
        ccHost?.setRightNavToTutorial()
    }
}
