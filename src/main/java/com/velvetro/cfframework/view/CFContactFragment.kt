/*
 * Shows one contact's detail screen with its title, subtitle, image, office locations, a favorite
 * toggle and an optional more-info button. onCreateView inflates the layout and caches views in
 * nullable fields. onActivityCreated hides the content behind a progress bar and fills it from the
 * activity-scoped CFContactViewModel's selected and image streams. The latest contact is kept in
 * cfContact so click handlers and favoritesPressed read it when they run. Favorite state is stored
 * through CFPrefsHelper and shown by setSelectedStyle on both the in-page button and the host's
 * right nav icon, whose action onResume registers and onPause clears.
 */
package com.velvetro.cfframework.view

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACNavBarAction
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFFacilityAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.model.CFContact
import com.velvetro.cfframework.model.CFContactInfo
import com.velvetro.cfframework.util.CFPrefsHelper
import com.velvetro.cfframework.viewModel.CFContactViewModel
import com.velvetro.cfframework.viewModel.CFFacilityViewModel

class CFContactFragment : CCBaseFragment() {
    //<editor-fold desc="class properties">
    private var progressBar: ProgressBar? = null
    private var parentView: LinearLayout? = null
    private var titleView: TextView? = null
    private var subtitle: TextView? = null
    private var imgMain: ImageView? = null
    private var locationAdapter: CFFacilityAdapter? = null
    private var locationsContainer: RelativeLayout? = null
    private var btnMoreInfo: LinearLayout? = null
    private var btnFavorite: LinearLayout? = null
    private var listLocations: RecyclerView? = null
    private var iconBtnFavorite: TextView? = null
    private var txtBtnFavorite: TextView? = null
    private var btnMainMenu: LinearLayout? = null
    /**
     * Null until the selected stream first emits, so a favorite tap before then saves nothing and
     * works with a null id.
     */
    private var cfContact: CFContact? = null
    //</editor-fold>

    //<editor-fold desc="override Android lifecycle methods">
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val rootView = inflater.inflate(R.layout.cf_frag_contact, container, false)
        // Views are looked up only when ccHost is non-null; otherwise every field stays null and
        // the later ?. calls do nothing.
        ccHost?.let { host ->
            val layoutManager = LinearLayoutManager(host)
            progressBar = rootView.findViewById(R.id.progress_bar) as ProgressBar?
            parentView = rootView.findViewById(R.id.parent) as LinearLayout?
            locationsContainer = rootView.findViewById(R.id.container_locations) as RelativeLayout?
            titleView = rootView.findViewById(R.id.txt_title) as TextView?
            subtitle = rootView.findViewById(R.id.txt_subtitle) as TextView?
            imgMain = rootView.findViewById(R.id.img_main) as ImageView?
            imgMain?.setImageResource(R.drawable.def_alpha_bg)
            listLocations = rootView.findViewById(R.id.list_locations) as RecyclerView?
            locationAdapter = CFFacilityAdapter(host, useHeader = false)
            listLocations?.isFocusable = false
            listLocations?.adapter = locationAdapter
            listLocations?.layoutManager = layoutManager
            listLocations?.itemAnimator = DefaultItemAnimator()
            // A tap pushes the facility view, then asks the CFFacilityViewModel scoped to the host
            // activity to load the tapped row's id. A missing row object or id is passed as 0.
            listLocations?.addOnItemTouchListener(object : CFRecyclerItemClickListener(host, object : CFRecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val action = ACShowViewAction(host as ACHostActivity)
                    action.view = "CFFacility"
                    action.mode = "push"
                    action.execute()
                    val id: Long? = locationAdapter?.getObject(position)?.id
                    ViewModelProvider(host).get(CFFacilityViewModel::class.java).getIndividual(id ?: 0)
                }
            }) {})
            btnFavorite = rootView.findViewById(R.id.btn_favorites) as LinearLayout?
            iconBtnFavorite = rootView.findViewById(R.id.btn_favorites_icon) as TextView?
            txtBtnFavorite = rootView.findViewById(R.id.btn_favorites_text) as TextView?
            btnMoreInfo = rootView.findViewById(R.id.btn_more_info) as LinearLayout?
            val moreInfoText: TextView = rootView.findViewById(R.id.btn_more_info_icon)
            // These TextViews show FontAwesome glyph text, so they need the matching typeface;
            // with no typefaceManager the ?. chain assigns a null typeface instead.
            moreInfoText.text = host.getIcon(ICONSET_FONTAWESOME, "fa-chevron-circle-right")
            moreInfoText.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMainMenu = rootView.findViewById(R.id.btn_main_menu) as LinearLayout?
            val btnMainMenuIconText: TextView = rootView.findViewById(R.id.btn_main_menu_icon)
            btnMainMenuIconText.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
            btnMainMenuIconText.text = host.getIcon(ICONSET_FONTAWESOME, "fa-th")
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        title = ""
        // INVISIBLE keeps the content's layout space while the spinner shows; both are swapped
        // only at the end of the first selected-contact callback.
        progressBar?.visibility = View.VISIBLE
        parentView?.visibility = View.INVISIBLE
        ccHost?.let { host ->
            val model = ViewModelProvider(host).get(CFContactViewModel::class.java)
            // Bound to viewLifecycleOwner, so it stops with the view. It runs again for every
            // newly selected contact and redraws the whole screen each time.
            model.selected.observe(viewLifecycleOwner, Observer { contact ->
                this.cfContact = contact
                this.titleView?.text = contact.title
                this.subtitle?.text = contact.subtitle
                // Each new contact resets the image to the placeholder; the image observer below
                // replaces it when a bitmap arrives.
                this.imgMain?.setImageDrawable(ContextCompat.getDrawable(layoutInflater.context, R.drawable.contact_placeholder))
                this.title = contact.title ?: ""
                host.setTitle(title)
                val offices = contact.office_defs
                // When office_defs is null, the adapter and container are left as they were.
                if (offices != null) {
                    this.locationAdapter?.updateList(offices)
                    this.locationsContainer?.visibility = View.VISIBLE
                }

                // The button is shown and wired only for a non-empty info list; this block never
                // hides it again for a later contact without info.
                if (contact.info != null && contact.info!!.isNotEmpty()) {
                    this.btnMoreInfo?.visibility = View.VISIBLE
                    // The handler reads this.cfContact when clicked, so it uses whichever contact
                    // was selected most recently.
                    this.btnMoreInfo?.setOnClickListener {
                        host.firebaseScreen(host.getString(R.string.analytics_screen_more_info))
                        val customParams = Bundle()
                        val title = host.resources.getString(R.string.analytics_event_parameter_title)
                        customParams.putString(title, this.cfContact?.title)
                        host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_select_prov_moreinfo), customParams)

                        val moreInfoFrag = CFMustacheFragment()
                        val template = "more-info"
                        val data = HashMap<String, List<CFContactInfo>>()
                        val infoList = this.cfContact?.info ?: emptyList()
                        //sorting the list to follow the master list order
                        val sortedInfo = infoList.sortedWith(compareBy({
                            // Sort keys follow the master list order, with unknown types last at
                            // 80. For example, [Residency, Affiliations, Awards] becomes
                            // [Affiliations, Residency, Awards]. sortedWith is stable, so the two
                            // types that share key 20 keep their original relative order.
                            when(it.type){
                                "Medical School" -> 30
                                "Board Certified" -> 20
                                "Board Certified Specialties" -> 20
                                "Residency" -> 50
                                "Internship" -> 40
                                "Fellowship" -> 60
                                "Affiliations" -> 10
                                "Insurances Accepted" -> 70
                                else -> 80
                            }
                        }))
                        // The mustache fragment receives the sorted list under "more_info" through
                        // setCIObj. Header strings go through setObj, with missing fields sent as
                        // empty strings.
                        data["more_info"] = sortedInfo
                        this.cfContact?.info?.let { infos ->
                            for(info in infos){
                                // Logs the entries in their unsorted order.
                                Log.e(TAG, info.toString());
                            }
                        }
                        moreInfoFrag.setCIObj(host as ACHostActivity, data)

                        val data2 = HashMap<String, String>()
                        data2["title"] = this.cfContact?.title ?: ""
                        data2["subtitle"] = this.cfContact?.subtitle ?: ""
                        data2["image_url"] = this.cfContact?.image_url ?: ""
                        moreInfoFrag.setObj(host as ACHostActivity, data2)
                        // The action carries the title and the "more-info" template to the pushed
                        // fragment. Setting mode after the assignment still reaches it, since the
                        // fragment holds the same object.
                        val action = ACShowViewAction(host as ACHostActivity)
                        action.title = "More Info"
                        action.template = template
                        moreInfoFrag.showViewAction = action
                        action.mode = "push"
                        host.showFragment(moreInfoFrag, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
                    }
                }

                // Favorite styling is refreshed for every new contact before the spinner is hidden
                // and the content revealed.
                val prefs = CFPrefsHelper(host)
                this.setSelectedStyle(prefs.isFavorited(this.cfContact?.id))
                this.progressBar?.visibility = View.GONE
                this.parentView?.visibility = View.VISIBLE
            })

            // Bitmap errors are caught and logged, so the placeholder simply stays.
            model.image.observe(viewLifecycleOwner, Observer<Bitmap> {
                try {
                    this.imgMain?.setImageBitmap(it)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Log.e(TAG, "could not parse image URI ${ex.message}")
                }
            })

            // Returns to the host's root screen.
            this.btnMainMenu?.setOnClickListener { host.popToRoot() }
            this.btnFavorite?.setOnClickListener { favoritesPressed() }
        }
    }

    /**
     * Toggles the stored favorite and logs a select or deselect analytics event with the contact's
     * title, or an empty string when there is none. The branch is chosen from isFavorited before
     * the change. Removing needs only the id, but saving needs the whole contact, so nothing is
     * saved while cfContact is null.
     */
    fun favoritesPressed(){
        val title = this.cfContact?.title ?: ""
        ccHost?.let { host ->
            val customParams = Bundle()
            customParams.putString(host.resources.getString(R.string.analytics_event_parameter_title), title)
            val id: Long? = this.cfContact?.id
            val prefs = CFPrefsHelper(host)
            if (prefs.isFavorited(id)) {
                host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_deselect_fav), customParams)

                prefs.removeFavorite(id)
            } else {
                host.customFirebaseEvent(host.resources.getString(R.string.analytics_event_select_fav), customParams)
                this.cfContact?.let {
                    prefs.saveFavorite(it)
                }
            }
            // The stored state is re-read rather than inverted, so the icons show what prefs
            // actually hold after the change.
            this.setSelectedStyle(prefs.isFavorited(id))
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen view on every start, including when the user returns from a pushed
        // screen.
        this.ccHost?.firebaseScreen(this.ccHost?.getString(R.string.analytics_screen_provider_details))
    }

    override fun onResume() {
        super.onResume()
        // The nav-bar heart and the in-page button share one handler, so both toggle the same
        // stored state. It is registered on every resume, since onPause clears the right nav.
        ccHost?.let { host ->
            host.setRightNavAction(object: ACNavBarAction{
                override fun onAction() {
                    favoritesPressed()
                }
            })
            // Re-reads the stored favorite state on resume, which also restores the right nav icon
            // after onPause cleared the right nav.
            this.cfContact?.let {
                this.setSelectedStyle(CFPrefsHelper(host).isFavorited(it.id))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the right nav action registered in onResume.
        ccHost?.clearRightNav()
    }

    /**
     * Shows a filled heart with the remove label for a favorite, and an outline heart with the add
     * label otherwise. The in-page button and the nav bar icon change together, and nothing
     * happens while ccHost is null.
     */
    protected fun setSelectedStyle(isFav: Boolean) {
        ccHost?.let { host ->
            if (isFav) {
                iconBtnFavorite?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-heart")
                iconBtnFavorite?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                txtBtnFavorite?.text = host.resources.getString(R.string.btn_remove_favs)
                host.setRightNavIcon(ICONSET_FONTAWESOME, "fa-heart")
            } else {
                iconBtnFavorite?.text = host.getIcon(ICONSET_FONTAWESOME, "fa-heart-o")
                iconBtnFavorite?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")
                txtBtnFavorite?.text = host.resources.getString(R.string.btn_add_favs)
                host.setRightNavIcon(ICONSET_FONTAWESOME, "fa-heart-o")
            }
        }
    }

    companion object {
        /**
         * Tag used for this fragment's log output.
         */
        const val TAG: String = "CFContactFragment"
        const val VIEW_NAME: String = "CFContact"
    }
    //</editor-fold>
}
