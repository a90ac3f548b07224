/*
 * Renders one page of a modular onboarding sequence: a title, an HTML message, an optional tile
 * with an icon and an image or colored background, navigation buttons and page indicator dots. The
 * fields set by setData, setNumPages, setNextPageListener and prefsKey are read only once, in
 * onCreateView, so they need to be set before the view is created. On the last page a toggle
 * stores a boolean under prefsKey in the "HostActivity" shared preferences, and an okay button
 * hands off to the host's back handling. Every other page shows a next button that forwards clicks
 * to the listener.
 */
package com.velvetro.ccframework.fragment.onboarding

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCModularOnboardingPage
import com.velvetro.ccframework.fragment.CCBaseFragment

import net.nightwhistler.htmlspanner.HtmlSpanner
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME

class CCFragModularOnboardingPage(): CCBaseFragment(){
    /**
     * Preference key for the toggle on the last page. A stored true, which is also the default
     * when the key is absent, shows an empty box, and false shows a checked box.
     */
    var prefsKey: String? = null
    companion object{
        private const val TAG: String = "ACModOBFragment"
        const val ARG_INDEX: String = "idx"
    }
    private var strTitle: String? = null
    private var strMessage: String? = null
    private var tileElement: CCAPIElement? = null
    private var titleView: TextView? = null
    private var iconView: TextView? = null
    private var imageView: ImageView? = null
    private var tileContainer: RelativeLayout? = null
    private var messageView: TextView? = null
    private var btnDontShowIconView: TextView? = null
    private var btnNextIconView: TextView? = null
    private var btnDontShowContainer : LinearLayout? = null
    private var btnOkayContainer : LinearLayout? = null
    private var btnNextContainer : LinearLayout? = null
    /**
     * With the default of 1, index 0 counts as the last page.
     */
    private var numPages: Int = 1
    private var nextPageListener: CCFragModularOnboarding.NextPageListener? = null
    private var pageIndicatorContainer: LinearLayout? = null
    /**
     * There are only five indicator slots, so page dots can be shown for at most five pages.
     */
    private var pageIndicatorZero: TextView? = null
    private var pageIndicatorOne: TextView? = null
    private var pageIndicatorTwo: TextView? = null
    private var pageIndicatorThree: TextView? = null
    private var pageIndicatorFour: TextView? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater,container,savedState)
        val view = inflater.inflate(R.layout.ac_frag_mod_onboarding_page, container, false)
        titleView = view.findViewById(R.id.title)
        iconView = view.findViewById(R.id.grid_item_icon_text)
        imageView = view.findViewById(R.id.grid_item_icon_img)
        tileContainer = view?.findViewById(R.id.tile_container)
        messageView = view?.findViewById(R.id.message)
        btnDontShowIconView = view?.findViewById(R.id.btn_dont_show_icon)
        btnNextIconView = view?.findViewById(R.id.btn_next_icon)
        btnDontShowContainer = view?.findViewById(R.id.btn_dont_show)
        btnOkayContainer = view?.findViewById(R.id.btn_okay)
        btnNextContainer = view?.findViewById(R.id.btn_next)
        pageIndicatorContainer = view?.findViewById(R.id.page_indicator)
        pageIndicatorZero =view?.findViewById(R.id.page_ind_0)
        pageIndicatorOne =view?.findViewById(R.id.page_ind_1)
        pageIndicatorTwo =view?.findViewById(R.id.page_ind_2)
        pageIndicatorThree =view?.findViewById(R.id.page_ind_3)
        pageIndicatorFour =view?.findViewById(R.id.page_ind_4)
        val pageIndicators = arrayOf(pageIndicatorZero,pageIndicatorOne,pageIndicatorTwo,pageIndicatorThree,pageIndicatorFour)

        titleView?.setText(strTitle)
        messageView?.setText(strMessage)

        // Replaces the plain text set just above with a spanned rendering of the HTML message.
        messageView?.text = HtmlSpanner().fromHtml(strMessage)

        tileElement?.let{
            Log.e(TAG,"USING tileElement")
            // The icon is drawn only when both a glyph name and a font name are present. A missing
            // iconset falls back to 0.
            if((it.icon != null) && (it.icon?.name != null) && (it.icon?.font_name != null)){
                Log.e(TAG,"USING ICON")
                iconView?.visibility = View.VISIBLE
                iconView?.text = ccHost?.getIcon(it.icon?.iconset?:0,it.icon?.name)
                iconView?.typeface = it.icon?.getTypeface(inflater.context)
                it.icon?.color?.let{
                    Log.e(TAG,"USING ICON COLOR")
                    iconView?.setTextColor(Color.parseColor(it))
                }
            }

            // The image takes priority over the color. Clearing bg_color on the shared tileElement
            // makes the color branch below unreachable when an image exists.
            if((tileElement?.bg_img_def != null)&&(tileElement?.bg_color != null)){
                tileElement?.bg_color = null
            }

            if(tileElement?.bg_img_def != null){
                Log.e(TAG,"USING BG IMAGE")
                imageView?.visibility = View.VISIBLE
                // The cached file name is built as iid.ext, for example iid 42 and ext png give
                // "42.png".
                var strFilename = "${tileElement?.bg_img_def?.iid}.${tileElement?.bg_img_def?.ext}"
                var resImage: Bitmap? = null
                resImage = ccHost?.apiContentProvider?.getApiBitmap(strFilename)
                val circularBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(inflater.context.resources, resImage)
                // Rounds the bitmap corners with a 10 pixel radius.
                circularBitmapDrawable.setCornerRadius(10.0f)
                imageView?.setImageDrawable(circularBitmapDrawable)
            }else{
                if(tileElement?.bg_color != null){
                    Log.e(TAG,"USING BG COLOR")
                    Log.e(TAG,"tileElement.getBg_color()="+ tileElement?.bg_color)
                    iconView?.visibility = View.VISIBLE
                    var background = ContextCompat.getDrawable(inflater.context,R.drawable.def_btn_tile_main)
                    // Drawables loaded from the same resource share state, so mutate keeps this
                    // tint from spreading to other users of def_btn_tile_main.
                    background?.mutate()
                    // BlendModeColorFilter needs API 29 (Q). Older versions use the PorterDuff
                    // overload with the same SRC_OVER mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Color.parseColor throws IllegalArgumentException for a malformed color
                        // string.
                        background?.colorFilter = BlendModeColorFilter(Color.parseColor(it.bg_color),BlendMode.SRC_OVER)
                    } else {
                        background?.setColorFilter(Color.parseColor(it.bg_color), PorterDuff.Mode.SRC_OVER)
                    }
                    iconView?.background = background
                }else{
                    // With neither an image nor a color, the tile is tinted with the app's
                    // primaryColor resource.
                    Log.e(TAG,"NULL. USING ACTHEME FOR BG COLOR")
                    iconView?.visibility = View.VISIBLE
                    var background = ContextCompat.getDrawable(inflater.context,R.drawable.def_btn_tile_main)
                    background?.mutate()
                    val bgColor = ContextCompat.getColor(inflater.context, R.color.primary)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        background?.colorFilter = BlendModeColorFilter(ContextCompat.getColor(inflater.context, R.color.primaryColor),BlendMode.SRC_OVER)
                    } else {
                        background?.setColorFilter(ContextCompat.getColor(inflater.context, R.color.primaryColor), PorterDuff.Mode.SRC_OVER)
                    }
                    iconView?.background = background
                }
            }
        }
        // Without a tile element, the whole tile area is removed from the layout.
        if(tileElement == null){
            Log.e(TAG,"NOT USING tileElement")
            tileContainer?.visibility = View.GONE
        }

        // The page position comes from the fragment arguments and is 0 when they are absent.
        var idx = arguments?.getInt(ARG_INDEX)?:0

        // Buttons are set up only if the "fontawesome" typeface resolves. Otherwise no navigation
        // button is made visible.
        ccHost?.typefaceManager?.getTypefaceSafe("fontawesome")?.let {
            if(isLastPage(idx)){
                showBtnDontShow(it)
                showBtnOkay()
            }else{
                showBtnNext(it)
            }
        }

        // Dots appear only for 2 to 5 pages. For example, numPages 3 and idx 1 show dots 0 to 2
        // with dot 1 highlighted. More than 5 pages only logs an error.
        if(1 < numPages){
            if(5 < numPages){
                Log.e(TAG,"numPages > 5!")
            }else{
                pageIndicatorContainer?.visibility = View.VISIBLE
                for(i in 0..(numPages-1)){
                    var indicator = pageIndicators.get(i)
                    indicator?.visibility = View.VISIBLE
                }
                // An idx outside 0 to 4 leaves every dot unhighlighted.
                when(idx){
                    0 -> setPageSelected(pageIndicatorZero)
                    1 -> setPageSelected(pageIndicatorOne)
                    2 -> setPageSelected(pageIndicatorTwo)
                    3 -> setPageSelected(pageIndicatorThree)
                    4 -> setPageSelected(pageIndicatorFour)
                }
            }
        }


        return view;
    }

    /**
     * Copies the page model into fields. Any exception while reading tileElement leaves the tile
     * empty, so the tile area is hidden.
     */
    fun setData(data: CCModularOnboardingPage){
        strTitle = data.title
        strMessage = data.message
        tileElement = try{
            data.tileElement?.let{
                it
            }?:run{
                null
            }
        }catch (e: Exception){
            null
        }

    }

    /**
     * Drives both the last-page test and how many indicator dots are shown.
     */
    fun setNumPages(numPages: Int){
        this.numPages = numPages
    }

    /**
     * The listener is attached to the next button during onCreateView, so setting it later has no
     * effect on a view that already exists.
     */
    fun setNextPageListener(nextPageListener: CCFragModularOnboarding.NextPageListener){
        this.nextPageListener = nextPageListener
    }

    /**
     * The initial checkbox glyph reflects the stored preference.
     */
    private fun showBtnDontShow(t: Typeface){
        var hostPrefs = ccHost?.getSharedPreferences("HostActivity",Context.MODE_PRIVATE)
        if(hostPrefs?.getBoolean(prefsKey,true)?:false){
            btnDontShowIconView?.text = ccHost?.getIcon(ICONSET_FONTAWESOME,"fa-square-o")
        }else{
            btnDontShowIconView?.text = ccHost?.getIcon(ICONSET_FONTAWESOME,"fa-check-square-o")
        }
        btnDontShowIconView?.typeface = t

        btnDontShowContainer?.visibility = View.VISIBLE
        btnDontShowContainer?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?){
                // Each click re-reads the stored value, flips it and updates the glyph to match.
                // apply writes the change asynchronously.
                var hostPrefs = ccHost?.getSharedPreferences("HostActivity",Context.MODE_PRIVATE)
                var isMarkedDontShow = hostPrefs?.getBoolean(prefsKey,true)
                var hostPrefsEditor = hostPrefs?.edit()
                if(isMarkedDontShow?:false){
                    btnDontShowIconView?.text = ccHost?.getIcon(ICONSET_FONTAWESOME,"fa-check-square-o")
                    hostPrefsEditor?.putBoolean(prefsKey,false)
                    hostPrefsEditor?.apply()
                }else{
                    btnDontShowIconView?.text = ccHost?.getIcon(ICONSET_FONTAWESOME,"fa-square-o")
                    hostPrefsEditor?.putBoolean(prefsKey,true)
                    hostPrefsEditor?.apply()
                }

            }
        })
    }

    private fun showBtnOkay(){
        btnOkayContainer?.visibility = View.VISIBLE
        btnOkayContainer?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?){
                // Nothing happens if the fragment has no host.
                ccHost?.let{
                    it.onBackPressed()
                }
            }
        })
    }

    private fun showBtnNext(t:Typeface){
        btnNextIconView?.typeface = t
        btnNextIconView?.text = ccHost?.getIcon(ICONSET_FONTAWESOME,"fa-chevron-right")
        btnNextContainer?.visibility = View.VISIBLE
        // The listener must also implement View.OnClickListener; otherwise the cast throws
        // ClassCastException. A null listener leaves the button without a click handler.
        btnNextContainer?.setOnClickListener(nextPageListener as View.OnClickListener?)
    }

    private fun isLastPage(idx: Int): Boolean{
        // For example, numPages 3 makes idx 2 the last page.
        return (idx == (numPages-1))
    }

    private fun setPageSelected(pageIndicator: TextView?){
        // Only the current dot is recolored. The other dots keep the text color from the layout.
        val bgColor = ContextCompat.getColor(layoutInflater.context, R.color.sc_mod_onboarding_current_page_indicator)
        pageIndicator?.setTextColor(bgColor)
    }


}
