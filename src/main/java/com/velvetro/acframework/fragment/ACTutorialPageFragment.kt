/*
 * Renders one tutorial page from its arguments: an image loaded from the config/tutorial asset
 * folder, a message and an upper-cased title. The argument keys in the companion are the ones
 * ACTutorialPageAdapter writes, so both sides must use the same names.
 */
package com.velvetro.acframework.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velvetro.acframework.R

open class ACTutorialPageFragment : Fragment() {

    companion object {
        var ARG_INDEX = "idx"
        var ARG_TITLE = "ttl"
        var ARG_MESSAGE = "msg"
        var ARG_IMAGE = "img"
        var ARG_COUNT = "cnt"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val args = arguments
        // Missing arguments become empty strings, so the views are still filled for a fragment
        // created without a bundle.
        val p_msg = args?.getString(ARG_MESSAGE, "") ?: ""
        val img_fn = args?.getString(ARG_IMAGE, null) ?: ""
        val title = args?.getString(ARG_TITLE, "") ?: ""

        val view = inflater.inflate(R.layout.ac_frag_tutorial_page, container, false)
        val imgView = view.findViewById<View>(R.id.screen_shot) as ImageView
        val ctx: Context = inflater.context
        setDrawable(ctx, img_fn, imgView)

        val tv_msg = view.findViewById<View>(R.id.msg_text) as TextView
        tv_msg.text = p_msg

        val tv_ttl = view.findViewById<TextView>(R.id.title_text)
        tv_ttl.text = title
        tv_ttl.isAllCaps = true
        // letterSpacing is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21){
            tv_ttl.letterSpacing = 0.07f
        }

        return view
    }

    /**
     * Open so subclasses can load the image another way; the base version resolves the file name
     * under config/tutorial/.
     */
    protected open fun setDrawable(ctx: Context, imgFilename: String,  iv: ImageView) {
        com.velvetro.acframework.asset.setDrawable(ctx, "config/tutorial/$imgFilename", iv)
    }

}
