/*
 * Shows the parent-advice browser, where one list view switches between a category list, an
 * alphabetical topic list with a letter index, and keyword search results. The three modes work by
 * swapping the adapter on the shared list; adapterCurr records which one is showing, and the
 * item-click handler branches on it. adapterPrev remembers the last non-search mode, so cancelling
 * a search returns to it. Putting focus on the search field enters search mode, and the category
 * and alphabetical buttons leave it. Each mode change and each topic or category picked sends an
 * analytics event, and chosen items push a topic or topic-list fragment onto the host.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.CCRowData
import com.velvetro.ccframework.adapter.sc.CCAlphaAdapter
import com.velvetro.ccframework.adapter.sc.CCAlphaLetterAdapter
import com.velvetro.ccframework.adapter.sc.CCCategoryAdapter
import com.velvetro.ccframework.adapter.sc.CCKeywordAdapter
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.fragment.mustache.CCFragSpecialTopic
import com.velvetro.ccframework.fragment.onboarding.CCFragModularOnboarding
import com.velvetro.ccframework.symptomchecker.data.content.SCCategoryIndex

class CCFragPAM : CCBaseFragment() {
    /**
     * Feeds the letter index list; its items are looked up in alphaAdapter to find where to scroll
     * the topic list.
     */
    private var alphaLetterAdapter: CCAlphaLetterAdapter? = null
    /**
     * Title rows from the host's content provider; they fill both the alphabetical and the search
     * adapters.
     */
    private var titles: List<CCRowData>? = null
    private var catIndex: SCCategoryIndex? = null
    private var alphaAdapter: CCAlphaAdapter? = null
    private var searchAdapter: CCKeywordAdapter? = null
    private var catAdapter: CCCategoryAdapter? = null

    protected var listView: ListView? = null
    protected var alphabet: ListView? = null

    protected var btnCategory: TextView? = null
    protected var btnAlphaList: TextView? = null

    protected var searchEdit: EditText? = null
    protected var btnSearchEditCancel: TextView? = null

    /**
     * Adapter now on listView; every mode check compares it by reference (===) against the three
     * adapter fields.
     */
    protected var adapterCurr: BaseAdapter? = null
    /**
     * Adapter to return to when search is cancelled; navFromSearch treats anything but
     * alphaAdapter as categories.
     */
    protected var adapterPrev: BaseAdapter? = null

    /**
     * Analytics label of the current mode, sent as "from_mode" before each mode change.
     */
    private var currNavMode: String? = null

    protected var buttonGroup: LinearLayout? = null
    protected var preSearchMessage: TextView? = null

    /**
     * Without a ccHost the inflated layout is returned with no views bound, listeners set or
     * adapters created. The order matters: all views are looked up and all adapters built before
     * navToCategories runs, because it puts catAdapter on the list and styles the buttons.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.ac_frag_pam, container, false) as View
        val host = ccHost
        if (host != null) {
            this.ccHost?.setRightNavToModOnboarding("pamModuleOnboarding.json", "ModPDontShow")
            firebaseScreenView(host.getString(R.string.analytics_screen_pam_cat_index))

            val pTitle = host.getString(R.string.title_parent_advice)
            title = pTitle


            listView = rootView.findViewById<View>(R.id.list) as ListView
            alphabet = rootView.findViewById<View>(R.id.lst_alpha_lett) as ListView

            btnCategory = rootView.findViewById<View>(R.id.categories) as TextView
            btnAlphaList = rootView.findViewById<View>(R.id.frequently) as TextView

            searchEdit = rootView.findViewById<View>(R.id.edit) as? EditText
            btnSearchEditCancel = rootView.findViewById<View>(R.id.cancelButton) as TextView

            buttonGroup = rootView.findViewById<View>(R.id.button_group) as LinearLayout
            preSearchMessage = rootView.findViewById<View>(R.id.pre_search_msg) as TextView

            // Either value is null when the host has no scContentProvider.
            titles = host!!.scContentProvider?.getPAMTitleRows()
            catIndex = host.scContentProvider?.getCategoryIndex()


            listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {

                    // Picks the action by which adapter is showing, since one listener serves all
                    // three modes.
                    if (adapterCurr === catAdapter) {
                        // The category row's text is the key that categorySelected passes to
                        // getCategoryTopicList.
                        val cat = catAdapter?.getRowData(position)?.text
                        categorySelected(cat)

                    } else if (adapterCurr === searchAdapter) {
                        host.hideRightNav()

                        val adapter = host.scContentProvider
                        // In search mode the row id is taken as the topic number; id 42, for
                        // example, opens getPAMTopic(42).
                        val topic = adapter?.getPAMTopic(id.toInt())

                        // Unlike the alphabetical branch, the search branch also logs the query
                        // text and the row position.
                        firebaseEvent("select_from_search",
                                "from_module" to host.getString(R.string.analytics_event_value_parent_advice),
                                "item_title" to topic?.title,
                                "item_id" to topic?.id,
                                "query" to searchEdit?.text.toString(),
                                "position" to position.toString()
                        )

                        val action = ACShowViewAction(host)
                        action.template = "specialtopic"
                        action.title = topic?.title

                        val topicFrag = CCFragSpecialTopic()
                        topicFrag.resource = topic?.id
                        topicFrag.type = "specialtopic-pam"

                        topicFrag.setAnalyticsScreen(host.getString(R.string.analytics_screen_pam_topic))
                        topicFrag.showViewAction = action


                        firebaseEvent("view_parent_advice",
                                "title" to topic?.title,
                                "id" to topic?.id
                        )
                        // PUSH puts the topic over this browser on the host's navigation stack.
                        host.showFragment(topicFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

                    } else if (adapterCurr === alphaAdapter) {

                        host.hideRightNav()

                        val adapter = host.scContentProvider
                        val topic = adapter?.getPAMTopic(id.toInt())

                        val action = ACShowViewAction(host)
                        action.template = "specialtopic"
                        action.title = topic?.title

                        val topicFrag = CCFragSpecialTopic()
                        topicFrag.resource = topic?.id
                        topicFrag.type = "specialtopic-pam"

                        topicFrag.setAnalyticsScreen(host.getString(R.string.analytics_screen_pam_topic))
                        topicFrag.showViewAction = action

                        firebaseEvent("view_parent_advice",
                                "title" to topic?.title,
                                "id" to topic?.id
                        )

                        host.showFragment(topicFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    }
                }
            }


            btnSearchEditCancel?.setOnClickListener {
                firebaseEvent("cancel_search",
                        "from_module" to host.getString(R.string.analytics_event_value_parent_advice),
                        "query" to searchEdit?.text.toString()
                )
                val mHost = acHost
                // Hides the keyboard before the list is switched back out of search mode.
                if (mHost != null) mHost.hideKeyboard(mHost, it)
                navFromSearch()
            }


            btnCategory?.setOnClickListener {
                firebaseEvent("change_browser_mode",
                        "from_module" to host.getString(R.string.analytics_event_value_parent_advice),
                        "from_mode" to currNavMode,
                        "to_mode" to host.getString(R.string.analytics_event_value_category)
                )
                navToCategories()

                firebaseScreenView(host.getString(R.string.analytics_screen_pam_cat_index))
            }

            btnAlphaList?.setOnClickListener {
                firebaseEvent("change_browser_mode",
                        "from_module" to host.getString(R.string.analytics_event_value_parent_advice),
                        "from_mode" to currNavMode,
                        "to_mode" to host.getString(R.string.analytics_event_value_alphabetical)
                )
                firebaseScreenView(host.getString(R.string.analytics_screen_pam_index))
                navToAlphaList()
            }




            searchEdit?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    //noop
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // An empty field runs no search, so clearing the text leaves the current
                    // results in place.
                    if (s != null && s.isNotEmpty()) {
                        searchAdapter?.searchTopics(s.toString())

                        hidePreSearchMessage()
                    }
                }

                override fun afterTextChanged(s: Editable) {
                    // Runs after every edit. When the search adapter holds no rows and search mode
                    // is showing, the no-results text is shown in place of the hint.
                    if (searchAdapter != null && searchAdapter!!.count == 0) {

                        if (adapterCurr === searchAdapter) {
                            showEmptySearchMessage()
                        }
                    }
                }
            })

            // Focus on the search field, not typing, is what moves the screen into search mode.
            val fcListener = MyFocusChangeListener()
            searchEdit?.onFocusChangeListener = fcListener

            searchEdit?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                    // Submitting the query only greys the text and drops focus; the results stay
                    // on screen and search mode stays active.
                    searchEdit?.isCursorVisible = false
                    activateSearchText(false)

                    val mHost = acHost
                    if (mHost != null) mHost.hideKeyboard(mHost, textView)

                    searchEdit?.clearFocus()

                    // Returning false leaves the key event unconsumed, so the editor's default
                    // action handling still runs.
                    return false
                }
            })

            val rowTitles = titles
            // When the provider gives no title rows, the alphabetical and search adapters are left
            // null.
            if (rowTitles != null) {
                val aHost = host as ACHostActivity
                alphaAdapter = CCAlphaAdapter(aHost)
                alphaAdapter?.setRowValues(rowTitles)

                searchAdapter = CCKeywordAdapter(inflater, aHost)
                searchAdapter?.setRows(rowTitles)
            }

            alphaLetterAdapter = CCAlphaLetterAdapter(inflater)
            alphabet?.adapter = alphaLetterAdapter

            catAdapter = CCCategoryAdapter(host as ACHostActivity)
            catAdapter?.setPAMCatList(catIndex)

            // Both start as catAdapter, so a cancelled search goes back to categories unless
            // alphabetical mode was opened first.
            adapterCurr = catAdapter
            adapterPrev = adapterCurr

            navToCategories()
        }
        return rootView
    }

    /**
     * Shows the category list and highlights its button. adapterPrev is updated only when leaving
     * the alphabetical list, so a search entered from categories later falls back here.
     */
    private fun navToCategories() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_category)

        if (adapterCurr === alphaAdapter) {
            adapterPrev = adapterCurr
        }
        adapterCurr = catAdapter


        // Clearing focus below also stops a stale focus from re-entering search mode.
        listView?.adapter = catAdapter

        styleSelect(btnCategory)
        searchEdit?.clearFocus()

        // The index is hidden only when it shows, so its list margin is reset once.
        if (alphabet?.visibility == View.VISIBLE) {
            hideAlphabet()
        }
    }

    /**
     * Mirror of navToCategories: adapterPrev is updated only when leaving categories. It always
     * shows the letter index, which also narrows the list.
     */
    private fun navToAlphaList() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_alphabetical)
        if (adapterCurr === catAdapter) {
            adapterPrev = adapterCurr
        }
        adapterCurr = alphaAdapter

        listView?.adapter = alphaAdapter

        styleSelect(btnAlphaList)
        showAlphabet()
        searchEdit?.clearFocus()
    }

    /**
     * Enters search mode: the hint is removed, the text turns to the primary colour, old results
     * are cleared and the mode buttons are hidden. It stores the mode it came from in adapterPrev.
     */
    private fun navToSearch() {
        currNavMode = ccHost?.getString(R.string.analytics_event_value_keyword_search)
        searchEdit?.isCursorVisible = true
        searchEdit?.hint = ""

        activateSearchText(true)

        // Clearing first keeps earlier results off the list until the user types.
        searchAdapter?.clear()

        adapterPrev = adapterCurr
        adapterCurr = searchAdapter


        listView?.adapter = searchAdapter

        btnSearchEditCancel?.visibility = View.VISIBLE
        buttonGroup?.visibility = View.GONE
        if (alphabet?.visibility == View.VISIBLE) {
            hideAlphabet()
        }

        showPreSearchMessage()
    }

    /**
     * Leaves search mode. resetSearch clears the text while adapterCurr is still searchAdapter, so
     * afterTextChanged may show the no-results message. The last call hides that message again
     * once the list has switched back.
     */
    private fun navFromSearch() {
        buttonGroup?.visibility = View.VISIBLE

        resetSearch()

        if (adapterPrev === alphaAdapter) {
            navToAlphaList()
        } else {
            navToCategories()
        }

        hidePreSearchMessage()
    }

    /**
     * Builds a topic-list fragment of the category's topics and pushes it. If the provider returns
     * no list, the fragment is still shown, with only its type and title set.
     */
    private fun categorySelected(category: String?) {
        if (category != null) {
            val host = ccHost
            if (host != null) {
                val catDetails = host.scContentProvider?.getCategoryTopicList(category)
                val topicList = CCFragTopicList()
                topicList.type = CCFragTopicList.TYPE_PAM_CATEGORY_LIST

                if (catDetails != null) {
                    topicList.setTopicList(catDetails)
                }

                topicList.title = category

                host.hideRightNav()

                firebaseEvent("select_parent_advice_category",
                        "title" to category
                )
                host.showFragment(topicList, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
            }
        } else {
            // A null category opens nothing and only writes an error to the log.
            Log.e(TAG, "categorySelected(" + category + ") : category was null")
        }
    }

    /**
     * Restores the idle search field: the search hint, empty text, grey text and a hidden cancel
     * button. Clearing the text here does not trigger a search, because the text watcher skips
     * empty text.
     */
    private fun resetSearch() {
        val host = ccHost
        searchEdit?.hint = host?.getString(R.string.search)
        searchEdit?.setText("")
        activateSearchText(false)
        btnSearchEditCancel?.visibility = View.GONE
    }

    private fun showAlphabet() {
        // leave room on the right for the letter index
        val params1 = listView?.layoutParams as? ViewGroup.MarginLayoutParams
        // Reserves 30 dp at the list's right edge for the letter index; at a density of 2.0 that
        // is 60 px.
        params1?.rightMargin = (30 * resources.displayMetrics.density).toInt()
        listView?.layoutParams = params1
        alphabet?.visibility = View.VISIBLE

        alphabet?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Maps the tapped letter to a row position in the alphabetical list and scrolls
                // there. Nothing happens when either adapter is missing or the letter has no
                // position.
                val key = if (alphaAdapter != null) {
                    alphaAdapter!!.positionOf(alphaLetterAdapter?.getItem(i) as? String)
                } else {
                    null
                }

                if (key != null) {
                    listView?.setSelection(key)
                }
            }
        }
    }

    private fun hideAlphabet() {
        val params = listView?.layoutParams as ViewGroup.MarginLayoutParams
        // Zero times the density is always 0, which removes the margin showAlphabet added.
        params.rightMargin = (0 * resources.displayMetrics.density).toInt()
        listView?.layoutParams = params
        alphabet?.visibility = View.GONE
    }


    /**
     * Active means primary text colour and the selected state; inactive means the secondary
     * colour. Nothing changes when there is no host.
     */
    private fun activateSearchText(active: Boolean) {
        val host = ccHost
        if (host != null) {
            if (active) {
                searchEdit?.setTextColor(ContextCompat.getColor(host, R.color.primaryText))
                searchEdit?.isSelected = true
            } else {
                searchEdit?.setTextColor(ContextCompat.getColor(host, R.color.secondaryText))
                searchEdit?.isSelected = false
            }
        }
    }

    /**
     * Marks one of the two mode buttons selected with the contrast colour and gives the other the
     * background colour. Any other view passed in changes nothing.
     */
    private fun styleSelect(tv: TextView?) {
        val host = ccHost
        if (host != null) {
            if (tv === btnCategory) {
                btnCategory?.isSelected = true
                btnAlphaList?.isSelected = false
                btnCategory?.setTextColor(ContextCompat.getColor(host, R.color.segmented_control_primary_contrast))
                btnAlphaList?.setTextColor(ContextCompat.getColor(host, R.color.segmented_control_primary_background))
            } else if (tv === btnAlphaList) {
                btnAlphaList?.isSelected = true
                btnCategory?.isSelected = false
                btnAlphaList?.setTextColor(ContextCompat.getColor(host, R.color.segmented_control_primary_contrast))
                btnCategory?.setTextColor(ContextCompat.getColor(host, R.color.segmented_control_primary_background))
            }
        }
    }

    private fun showPreSearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
    }

    private fun hidePreSearchMessage() {
        preSearchMessage?.visibility = View.GONE
    }

    /**
     * Reuses the hint view and replaces its text with the no-results string.
     */
    private fun showEmptySearchMessage() {
        preSearchMessage?.visibility = View.VISIBLE
        preSearchMessage?.text = ccHost?.getString(R.string.msg_no_results)
    }

    private inner class MyFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            val host = ccHost

            if (v.id == R.id.edit) {
                if (hasFocus) {
                    // Entering the field from category or alphabetical mode logs a mode change and
                    // switches to search. Focusing it again while already in search only restores
                    // the cursor, the hint-free field and the active colour.
                    if (adapterCurr !== searchAdapter) {
                        firebaseEvent("change_browser_mode",
                                "from_module" to host?.getString(R.string.analytics_event_value_parent_advice),
                                "from_mode" to currNavMode,
                                "to_mode" to host?.getString(R.string.analytics_event_value_keyword_search)
                        )
                        firebaseScreenView(host?.getString(R.string.analytics_screen_pam_search))
                        navToSearch()
                    } else {
                        searchEdit?.isCursorVisible = true
                        searchEdit?.hint = ""
                        activateSearchText(true)
                    }
                }
            }
        }
    }

    /**
     * On every resume, while the stored flag is true or not yet set, the module onboarding is
     * shown as an overlay. It is given the same JSON file and key that onCreateView passed to
     * setRightNavToModOnboarding.
     */
    override fun onResume() {
        val host = ccHost
        if (host != null) {
            // the stored flag stays true until the user opts out of the onboarding
            val prefs = host.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            val showFrag = prefs?.getBoolean("ModPDontShow", true)
            if (showFrag == true) {
                val modOn = CCFragModularOnboarding()
                modOn.setData("pamModuleOnboarding.json", host)
                modOn.setPrefsKey("ModPDontShow")
                host.showFragment(modOn, ACTransactionConfig(ACBaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
        // The base onResume runs only after the onboarding decision has been made.
        super.onResume()
    }

    companion object {
        private const val TAG = "CCFragPAM"

        const val VIEW_NAME = "CCParentAdvice"
    }
}
