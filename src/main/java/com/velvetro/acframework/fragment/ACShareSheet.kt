/*
 * Sheet that lists the share methods of an ACShareApplicationAction as up to seven buttons.
 * setShareAction must be called before the view is created, because onCreateView shows one button
 * per stored method. getResourceId maps a list position to a button id, and getElementById maps a
 * clicked id back to its method.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.action.ACShareApplicationAction

class ACShareSheet: ACActionSheet() {
  private var v:View? = null
  private var methods:List<ACActionElement> = mutableListOf()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    v = inflater.inflate(R.layout.ac_sheet_share_application, container, false)

    val size = methods.size
    for (i in 0 until size) {
      val el = methods[i]
      // Buttons the loop does not reach keep the visibility the layout gives them; each reached
      // button shows its element's layout title.
      val b = v?.findViewById<TextView>(getResourceId(i))!!
      b.text = el.layout?.title
      b.visibility = View.VISIBLE
      b.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
          val element = getElementById(v!!.id)
          // The method's action runs only when the sheet has a host, but the sheet is dismissed
          // either way.
          if (element != null && host != null) {
            element.action?.subclassAction?.execute()
          }
          this@ACShareSheet.dismiss()
        }
      })
    }

    val cancelCL = v?.findViewById<View>(R.id.cancel)
    cancelCL?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@ACShareSheet.dismiss()
      }
    })

    return v
  }

  fun setShareAction(action: ACShareApplicationAction) : ACShareSheet {
    methods = action.methods?.toMutableList() ?: mutableListOf<ACActionElement>()
    return this
  }

  /**
   * Maps button ids 1 to 7 onto methods[0] to methods[6]. An id whose position is past the end of
   * the list throws inside the try and yields null, and so does any unknown id.
   */
  fun getElementById(resId: Int) : ACActionElement? {
    try {
      var result:ACActionElement? = null
      if (resId == R.id.button_1) {
        result = methods[0]
      }
      else if (resId == R.id.button_2) {
        result = methods[1]
      }
      else if (resId == R.id.button_3) {
        result = methods[2]
      }
      else if (resId == R.id.button_4) {
        result = methods[3]
      }
      else if (resId == R.id.button_5) {
        result = methods[4]
      }
      else if (resId == R.id.button_6) {
        result = methods[5]
      }
      else if (resId == R.id.button_7) {
        result = methods[6]
      }
      return result
    }
    catch (ex: Exception) {
      ex.printStackTrace()
    }
    return null
  }

  /**
   * Position 0 and any position outside 1 to 6 fall to button_1; for example, position 1 gives
   * button_2.
   */
  fun getResourceId(pos:Int) : Int {
    return when(pos) {
      1 -> {
        R.id.button_2
      }
      2 -> {
        R.id.button_3
      }
      3 -> {
        R.id.button_4
      }
      4 -> {
        R.id.button_5
      }
      5 -> {
        R.id.button_6
      }
      6 -> {
        R.id.button_7
      }
      else -> {
        R.id.button_1
      }
    }
  }

}
