/*
 * Shows the symptom checker's status overlay for the host activity's current encounter.
 * onCreateView reads the encounter from the host, binds the views into fields, sets icon glyphs
 * and wires the buttons to host navigation. It then calls setProgress and fills the profile labels
 * from the three computed properties. setProgress and those properties read the fields bound in
 * onCreateView, so they show nothing useful before the view exists. Analytics are logged once when
 * the view is created and again on every onStart.
 */
package com.velvetro.ccframework.fragment.symptomchecker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_FONTAWESOME
import com.velvetro.acframework.ACHostActivity.Companion.ICONSET_IONICONS

class CCFragSymptomStatusOverlay : CCBaseFragment() {

    /**
     * Set only for step 3, to the first selected symptom, whose disposition becomes the
     * recommendation text.
     */
    private var symptom: SCESymptom? = null
    /**
     * Taken from the host in onCreateView and read by the computed labels and setProgress; it
     * stays null until then.
     */
    private var encounter: SCEEncounter? = null
    private var progressBar1: View? = null
    private var progressBar2: View? = null
    private var progressBar3: View? = null
    private var iconFace: TextView? = null
    private var iconDismiss: TextView? = null
    private var iconBtnSelect: TextView? = null
    private var iconBtnDismiss: TextView? = null
    private var iconBtnMainMenu: TextView? = null
    private var txtStepNumber: TextView? = null
    private var txtUserIdentity: TextView? = null
    private var txtUserAge: TextView? = null
    private var txtUserGender: TextView? = null
    private var txtRecommendation: TextView? = null
    internal var btnMainMenu: LinearLayout? = null
    internal var btnDismiss: LinearLayout? = null
    internal var btnSelect: LinearLayout? = null

    /**
     * Uses the encounter's name when it has one. Otherwise it uses the localized no-profile label,
     * and the literal text only when there is no host to read resources from.
     */
    private val nameFromEncounter: String
        get() {
            var name: String?
            if (encounter?.name == null) {
                val act = ccHost
                name = act?.getString(R.string.label_no_profile_selected)
                if (name == null) {
                    name = "NO PROFILE"
                }
            } else {
                name = encounter?.name ?: ""
            }

            return name
        }

    /**
     * A named profile shows its formatted age. Without a name, only AgeGroup.ADULT gives the adult
     * label, and any other group, including a null encounter, gives the child label. Returns null
     * when there is no host.
     */
    private val ageFromEncounter: String?
        get() {

            var label: String? = null
            if (encounter?.name != null) {
                label = encounter?.getAgePretty()
            } else {
                if (encounter?.ageGroup === SCEEncounter.AgeGroup.ADULT) {
                    val act = ccHost
                    label = act?.getString(R.string.label_adult)
                } else {
                    val act = ccHost
                    label = act?.getString(R.string.label_child)
                }
            }

            return label
        }

    /**
     * Renders the gender with toString, so the result is always a String even though the call
     * chain is nullable.
     */
    private val genderFromEncounter: String
        get() {

            var label: String? = null
            label = encounter?.getGender().toString()

            return label
        }

    /**
     * Binding, listeners and labels run only when a host is present; without one, the inflated
     * layout is returned unbound.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.ac_frag_symptom_status_overlay, container, false)

        val act = ccHost

        if (act != null) {
            encounter = act.encounter

            iconFace = view.findViewById(R.id.icon_face)
            txtStepNumber = view.findViewById(R.id.step_indicator_text)
            iconDismiss = view.findViewById(R.id.dismiss)
            txtUserIdentity = view.findViewById(R.id.user_identity)
            txtUserAge = view.findViewById(R.id.user_age)
            txtUserGender = view.findViewById(R.id.user_gender)
            txtRecommendation = view.findViewById(R.id.recommendation_text)
            iconBtnSelect = view.findViewById(R.id.btn_select_another_profile_icon)
            iconBtnDismiss = view.findViewById(R.id.btn_dismiss_icon)
            iconBtnMainMenu = view.findViewById(R.id.btn_main_menu_icon)

            progressBar1 = view.findViewById(R.id.progress_1)
            progressBar2 = view.findViewById(R.id.progress_2)
            progressBar3 = view.findViewById(R.id.progress_3)

            btnMainMenu = view.findViewById(R.id.btn_main_menu)
            btnDismiss = view.findViewById(R.id.btn_dismiss)
            btnSelect = view.findViewById(R.id.btn_select_another_profile)


            // Each icon view gets a typeface and a glyph from the matching icon set. The typeface
            // name and the ICONSET constant must agree, or the glyph will not render.
            iconBtnMainMenu?.typeface = act.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnMainMenu?.text = act.getIcon(ICONSET_FONTAWESOME, "fa-th")
            iconBtnDismiss?.typeface = act.typefaceManager?.getTypefaceSafe("fontawesome")
            iconBtnDismiss?.text = act.getIcon(ICONSET_FONTAWESOME, "fa-times")
            iconBtnSelect?.typeface = act.typefaceManager?.getTypefaceSafe("ionicons")
            iconBtnSelect?.text = act.getIcon(ICONSET_IONICONS, "ion-md-contact")
            iconDismiss?.typeface = act.typefaceManager?.getTypefaceSafe("fontawesome")
            iconDismiss?.text = act.getIcon(ICONSET_FONTAWESOME, "fa-times")
            iconFace?.typeface = act.typefaceManager?.getTypefaceSafe("fontawesome")
            iconFace?.text = act.getIcon(ICONSET_FONTAWESOME, "fa-user-circle")


            // The listeners capture the host found here and call its navigation methods directly.
            btnMainMenu?.setOnClickListener{
                act.popToRoot()
            }

            // The header dismiss icon and the dismiss button both act as the back button.
            iconDismiss?.setOnClickListener {
                act.onBackPressed()
            }
            btnDismiss?.setOnClickListener {
                act.onBackPressed()
            }

            btnSelect?.setOnClickListener {
              // Navigates back to the profile selection screen by its fragment name as a string.
              act.hopBackwards("CCFragProfileSelect")
            }

            // Runs only after every view field is bound above, so the progress bars and texts it
            // sets are already present.
            encounter?.let { setProgress(it.stepCurrentlyOn) }

            txtUserIdentity?.text = nameFromEncounter
            txtUserAge?.text = ageFromEncounter
            txtUserGender?.text = genderFromEncounter

            // Records the view with the encounter's current step label as the progress parameter.
            firebaseEvent(
                    "view_symptom_status",
                    "progress" to encounter?.getStepCurrentlyOnLabel())
        }
        return view
    }

    /**
     * Fills the bars cumulatively, so step 2 fills bars 1 and 2 and step 3 fills all three. Each
     * step also sets its own tagline and recommendation. Numbers outside 1..3 change nothing, and
     * bars are never reset to unfilled.
     */
    fun setProgress(numberToShow: Int) {
        val act = ccHost

        if (act != null) {

            when (numberToShow) {
                1 -> {
                    txtStepNumber?.text = act.getString(R.string.tagline_step_1)
                    progressBar1?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    txtRecommendation?.text = act.getString(R.string.tagline_select_careguide)
                }
                2 -> {
                    txtStepNumber?.text = act.getString(R.string.tagline_step_2)
                    progressBar1?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    progressBar2?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    txtRecommendation?.text = act.getString(R.string.tagline_select_first_symptom_applies)
                }
                3 -> {
                    // An empty or missing selection leaves the symptom null, which clears the
                    // recommendation text.
                    symptom = encounter?.summary?.symptomsSelected?.firstOrNull()
                    txtStepNumber?.text = act.getString(R.string.tagline_step_3)
                    progressBar1?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    progressBar2?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    progressBar3?.setBackgroundColor(ContextCompat.getColor(act, R.color.sc_symptom_status_progress_filled))
                    txtRecommendation?.text = symptom?.disposition
                }
            }

        }
    }

    /**
     * Logs a screen view on every start, not just the first. The screen name comes from a string
     * resource and is null when there is no host.
     */
    override fun onStart() {
        super.onStart()

        val act = ccHost


        firebaseScreenView(act?.getString(R.string.analytics_screen_symptom_status_overlay))

    }

}
