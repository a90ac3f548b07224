package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement

class SCETriage(val triageOptionsList: List<SCETriageOption>) {

    init {

        // sort by ordinal if there's more than one (triage option)
        if (triageOptionsList.size > 1) {
            (triageOptionsList as MutableList<SCETriageOption>).sortBy { it.ordinal }
        }
    }

    /**
     * Returns a list of triage option elements matching the first selected symptom
     * of the specified encounter, filtered by the host.
     */
    fun getTOElementsForEncounter(encounter: SCEEncounter, ccHost: CCHostActivity): List<CCAPIElement> {
        val result = ArrayList<CCAPIElement>()
        triageOptionsList.forEach { to ->
            if (to.isMatch(encounter.summary.symptomsSelected[0])) {
                to.element?.let {
                    // Dialer options get a context-specific title; the shared element object is
                    // modified, so the change persists.
                    if (it.type == "callDentist") {
                        it.title = ccHost.getFlexibleString(R.array.with_context_call_dentist, encounter)

                    } else if (it.type == "callDoctor") {
                        it.title = ccHost.getFlexibleString(R.array.with_context_call_doctor, encounter)
                    }
                    result.add(it)
                }
            }
        }

        // The host gets the final say, so the returned list may be shorter than the matches.
        return ccHost.filterTriageOptions(result)

    }

    companion object {
        const val TAG = "SCETriage"
    }
}
