/*
 * Shows one dynamic menu as a grid of buttons, plus a header button that pops the host's
 * navigation back to its root. The menu field must be set before the view is created. The adapter
 * type depends on the menu's view definition name. Tapping an item turns its element into an
 * action, runs it, and logs an analytics event. onStart logs a screen view under the menu title,
 * and onResume points the host's right-hand navigation at the tutorial.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragButtonMenu : CCBaseFragment() {

    private var iconBtnMainMenu: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    private var gridView: ExpandableHeightGridView? = null

    /**
     * If this is still null when the view is created, the title is empty and the grid gets no
     * adapter.
     */
    var menu: CCAPIMenu? = null
    private var adapter: CCSectionMenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.ac_frag_button_menu, container, false)
        title = menu?.title ?: ""

        this.iconBtnMainMenu = v.findViewById(R.id.btn_main_menu_icon) as TextView
        this.btnMainMenu = v.findViewById(R.id.btn_main_menu) as LinearLayout
        this.gridView = v.findViewById(R.id.list) as ExpandableHeightGridView

        this.iconBtnMainMenu?.typeface = ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")
        this.iconBtnMainMenu?.text = ccHost?.getIcon(ICONSET_FONTAWESOME, "fa-th")

        this.btnMainMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@CCFragButtonMenu.ccHost?.popToRoot()
            }

        })
        // A local copy lets the null check smart-cast, and it is the value the click listener
        // keeps using.
        val menu = this.menu
        if (menu!=null) {
            ccHost?.let { ccHost ->
                adapter =
                    if (menu.view_def?.name==VIEW_NAME_ALT) {
                        CCImageButtonMenuAdapter(menu, ccHost)
                    } else {
                        CCButtonMenuAdapter(menu, ccHost)
                    }

                this.gridView?.isExpanded = true
                this.gridView?.adapter = adapter
                this.gridView?.onItemClickListener = object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val element = adapter?.getItem(position)
                        // Grid items that are not CCAPIElement are ignored on tap.
                        if (element is CCAPIElement) {
                            element.makeCCAction(ccHost).subclassAction.execute()
                            // The section is always logged as an empty string, since this menu is
                            // shown as one flat grid.
                            firebaseEvent("select_from_dynamic_menu", "menu_title" to menu.title, "section" to "", "item" to element.title)
                        }
                    }
                }
            }
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(menu?.title)
    }

    override fun onResume() {
        super.onResume()
        ccHost?.setRightNavToTutorial()
    }

    companion object {

        private const val TAG = "CCFragButtonMenu"
        const val VIEW_NAME = "CCButtonMenu"
        /**
         * This is the view_def name compared in onCreateView to choose the image-button adapter.
         */
        const val VIEW_NAME_ALT = "CCImageButtonMenu"

    }
}
