package com.velvetro.ccframework.util

import android.content.Context

import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIContact
import com.velvetro.ccframework.ccapi.model.view.CCAPIContactViewTemplate

class CCPrefsHelper(var ccHost: CCHostActivity) {



    fun getSelectedContact(): SelectedContact {
        // All selection keys live in the "HostActivity" preferences file; every method here must
        // use the same name.
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // Missing keys come back as "EMPTY" rather than null, so this result always holds a string
        // for each id.
        val contactId = prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        val templateId = prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_TEMPLATE_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        val label = prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_LABEL_KEY, CCPrefKeys.PREFS_SELECTED_CONTACT_LABEL_DEFAULT_VAL)
        return SelectedContact(contactId, templateId, label)
    }

    fun setSelectedContact(mContact: SelectedContact) {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        //shared prefs set "EMPTY" if the attribute (e.g. "Contact ID") is nil
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_KEY, mContact.contactId)
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_TEMPLATE_KEY, mContact.templateId)
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_LABEL_KEY, mContact.label)
        editor.apply()
    }

    //a contact is selected only if neither the contact id nor the template id is EMPTY
    fun hasSelectedContact(): Boolean {
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val contactId =
            prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        val templateId =
            prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_TEMPLATE_KEY, CCPrefKeys.PREF_VAL_EMPTY)

        // Both ids must be set; either one alone counts as no selection.
        return (contactId != CCPrefKeys.PREF_VAL_EMPTY && templateId != CCPrefKeys.PREF_VAL_EMPTY)
    }

    fun isSelectedContact(mContact: SelectedContact): Boolean {
        val contactId = mContact.contactId
        val templateId = mContact.templateId

        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val checkedContactId = prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        val checkedTemplateId = prefs.getString(CCPrefKeys.PREFS_SELECTED_CONTACT_TEMPLATE_KEY, CCPrefKeys.PREF_VAL_EMPTY)

        // Comparing against stored values only matches when something is actually selected, so an
        // "EMPTY" contact never counts as selected.
        return (checkedContactId != CCPrefKeys.PREF_VAL_EMPTY && checkedTemplateId != CCPrefKeys.PREF_VAL_EMPTY) && (checkedContactId == contactId && checkedTemplateId == templateId)
    }

    /**
     * Clears the selected contact and it's template
     */
    fun clearSelectedContact() {
        //set everything to EMPTY, repeat the same procedure as the setter
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_TEMPLATE_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        // The label is also set to "EMPTY", so it reads back as "EMPTY", not the "Clinic" default.
        editor.putString(CCPrefKeys.PREFS_SELECTED_CONTACT_LABEL_KEY, CCPrefKeys.PREF_VAL_EMPTY)
        editor.apply()
    }

    // if the contact or template does not exist anymore, clear the prefs
    fun validateSelectedContact(mContentProvider: CCAPIContentProvider?) {

        //if only one of contactId/templateId is in the shared prefs, clear
        //both of these because that is an invalid state. either both have a value, or both don't
        val currentContact = getSelectedContact()
        if (currentContact.contactId != null && currentContact.templateId == null) {
            clearSelectedContact()
        } else if (currentContact.contactId == null && currentContact.templateId != null) {
            clearSelectedContact()
        }

        // Runs after the partial-state check, so a cleared selection is not looked up again.
        if (this.hasSelectedContact()) {
            if (!this.isContactStillValid(this.getSelectedContact(), mContentProvider))
            {
                this.clearSelectedContact();
            }
        }
    }


    // returns true if both the contact and the template associated with the contact are still present
    private fun isContactStillValid(mContact: SelectedContact, mContentProvider: CCAPIContentProvider?): Boolean {
        // A null provider makes both lookups null, so the selection is then cleared.
        val c: CCAPIContact? = mContentProvider?.getApiContact(mContact.contactId)
        val t: CCAPIContactViewTemplate? = mContentProvider?.getApiContactViewTemplate(mContact.templateId)

        return ((c != null) && (t != null))
    }

}
