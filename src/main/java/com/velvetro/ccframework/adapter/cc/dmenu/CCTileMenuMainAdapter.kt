/*
 * Shows the elements of the menu's first section as grid tiles. For each tile, getView inflates a
 * new layout and fills in an icon glyph, a background and a title. The background is chosen in
 * this order: a rounded bitmap loaded from the API content provider, then a tile drawable tinted
 * with the element's colour, then the same drawable tinted with the primary colour. Ids come from
 * title hashes, and the element list is fixed when the adapter is built.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu

class CCTileMenuMainAdapter(menu: CCAPIMenu, private val ccHost: CCHostActivity) : BaseAdapter() {
    private val mElements: List<CCAPIElement>
    private val inflater: LayoutInflater = ccHost.getLayoutInflater()


    /**
     * The id is the title's hash as a Long, or 0 for a null title, so tiles with equal titles
     * share an id.
     */
    override fun getItemId(position: Int): Long {
        val name = mElements[position].title
        return name?.hashCode()?.toLong() ?: 0
    }

    // return our list-item
    override fun getView(position: Int, convert_view: View?, parent: ViewGroup): View {
        // A new layout is inflated on every call and convert_view is not used, so each tile is
        // built from scratch.
        val convertView = inflater.inflate(R.layout.ac_grid_item_tile_main,null)
        val txtViewIcon = convertView.findViewById<TextView>(R.id.grid_item_icon_text)
        val txtImgIcon = convertView.findViewById<View>(R.id.grid_item_icon_img) as ImageView
        // this is the data element
        val element = getElement(position)
        if (element != null) {

            // set the item icon
            val icon = element.icon
            if (icon != null) {
                // The glyph is shown only when both the icon name and the font name are set.
                // Color.parseColor throws on a colour string it cannot parse.
                if (icon.name != null && icon.font_name != null) {
                    txtViewIcon.visibility = View.VISIBLE
                    val context = inflater.context as CCHostActivity
                    txtViewIcon.text = context.getIcon(icon.iconset, icon.name)
                    val context1 = inflater.context
                    txtViewIcon.typeface = context1?.let { icon.getTypeface(it) }
                    if (icon.color != null) {
                        txtViewIcon.setTextColor(Color.parseColor(icon.color))
                    }
                }
            }
            // If we get asked for an Image bg, we don't even
            // fill the bg_color (empty it out here)
            if (element.bg_img_def != null && element.bg_color != null) {
                element.bg_color = null
            }
            if (element.bg_img_def != null) {
                txtImgIcon.visibility = View.VISIBLE
                // The bitmap's key is the image id and the extension joined by a dot, for example
                // 42 and "png" give "42.png".
                val imgf = element.bg_img_def!!.iid.toString() + "." + element.bg_img_def!!.ext
                val rawb = ccHost.apiContentProvider?.getApiBitmap(imgf)
                val bitmap1 =
                    inflater.context.resources?.let { RoundedBitmapDrawableFactory.create(it, rawb) }
                // The corner radius is 10 pixels.
                bitmap1!!.cornerRadius = 10f
                txtImgIcon.setImageDrawable(bitmap1)
            } else if (element.bg_color != null) {
                txtViewIcon.visibility = View.VISIBLE
                val background = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
                // mutate() gives this drawable its own state, so the colour filter does not tint
                // other tiles that use the same resource.
                background?.mutate()
                background?.colorFilter = PorterDuffColorFilter(Color.parseColor(element.bg_color), PorterDuff.Mode.SRC_OVER)
                txtViewIcon.background = background
            } else {

                // well pick from our main color:
                txtViewIcon.visibility = View.VISIBLE
                val background = ContextCompat.getDrawable(inflater.context, R.drawable.def_btn_tile_main)
                background?.mutate()
                // With no image and no colour, the tile is tinted with the app's primary colour.
                background?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(ccHost, R.color.primary), PorterDuff.Mode.SRC_OVER)
                txtViewIcon.background = background
            }

            // set the buttons text
            val text = convertView.findViewById<View>(R.id.grid_item_text) as TextView
            text.text = element.title
        }
        return convertView
    }

    override fun getCount(): Int {
        return mElements.size
    }

    override fun getItem(position: Int): Any {
        return mElements[position]
    }

    fun getElement(position: Int): CCAPIElement? {
        return mElements[position]
    }

    companion object {
        protected const val TAG = "CCTileMenuMainAdapter"
    }

    init {
        // Only the first section is used; null sections, no sections or null elements all give an
        // empty list.
        mElements = menu.sections?.firstOrNull()?.elements ?: listOf()
    }
}
