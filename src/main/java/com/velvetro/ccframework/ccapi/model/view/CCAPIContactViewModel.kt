/*
 * Builds a display model for one contact by filling a view template with that contact's data. The
 * constructor copies the template's texts and replaces every string that is exactly a known "$"
 * placeholder with the matching contact property through getTemplatedString. Buttons and fields
 * are copied from the template one by one, resolved on the copy, and kept only when their required
 * texts and every placeholder value resolve to non-null. The no-argument constructor leaves the
 * properties null or empty for callers that fill them later.
 */
package com.velvetro.ccframework.ccapi.model.view

import java.util.ArrayList

/**
 * Model that represents the details of a given contact view based on its template
 */
open class CCAPIContactViewModel {
    var contact: CCAPIContact? = null
    var template: CCAPIContactViewTemplate? = null
    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null
    /**
     * Buttons and fields hold only the template elements that resolved fully for this contact; the
     * templating constructor clears and refills them.
     */
    var buttons: MutableList<CCAPIElement> = mutableListOf()
    var fields: MutableList<CCAPIElement> = mutableListOf()
    /**
     * Built as the iid, a dot and the ext of contact.image2_def for the hero and of
     * contact.image_def for the thumbnail, and set to null if building the string throws.
     */
    var filename_img_hero: String? = null
    var filename_img_thumbnail: String? = null

    constructor()

    /**
     * Template buttons and fields are resolved on copies, so the same template instance can serve
     * any number of contacts.
     */
    constructor(contact: CCAPIContact, template: CCAPIContactViewTemplate) {
        this.contact = contact
        this.template = template

        // Each header text is resolved on its own, so a placeholder with no contact value leaves
        // only that property null while the others still fill.
        name = getTemplatedString(template.name, contact)
        title = getTemplatedString(template.title, contact)
        subtitle = getTemplatedString(template.subtitle, contact)
        description = getTemplatedString(template.description, contact)
        message = getTemplatedString(template.message, contact)

        try {
            filename_img_hero = contact.image2_def?.iid.toString() + "." + contact.image2_def?.ext
        } catch (ex: Exception) {
            filename_img_hero = null
        }

        try {
            filename_img_thumbnail = contact.image_def?.iid.toString() + "." + contact.image_def?.ext
        } catch (ex: Exception) {
            filename_img_thumbnail = null
        }

        // Each element is cloned through a JSON round trip so the edits below touch the copy and
        // not the template; icon, disclosure and bg_img_def are then assigned from the source, so
        // the copy shares those objects with the template.
        val copy = { e: CCAPIElement -> CCAPIElement().apply { fromJSON(e.toJSON()); icon = e.icon; disclosure = e.disclosure; bg_img_def = e.bg_img_def } }
        this.buttons.clear()
        if (template.buttons != null)
            for (btn in template.buttons!!.map(copy)) {
                btn.title = getTemplatedString(btn.title, contact)
                // Example: a title of "$email" on a contact whose email is null resolves to null
                // and the button is skipped, while a literal title such as "Call" passes through
                // unchanged.
                var success: Boolean = (btn.title != null)
                // Values are only resolved for buttons that have a title
                if (success) {
                    val resolvedVals = ArrayList<CCAPIValue>()
                    for (btnVal in btn.values) {
                        // Values whose value is null are kept as they are; only non-null ones are
                        // resolved, and any that resolves to null fails the whole element, though
                        // the loop still finishes.
                        if (btnVal.value != null) {
                            btnVal.value = getTemplatedString(btnVal.value, contact)
                            if (btnVal.value == null) {
                                success = false
                            }
                        }
                        resolvedVals.add(btnVal)
                    }
                    btn.values = resolvedVals
                }
                if (success) {
                    this.buttons.add(btn)
                }
            }

        this.fields.clear()
        if (template.fields != null)
            for (field in template.fields!!.map(copy)) {
                field.title = getTemplatedString(field.title, contact)
                field.subtitle = getTemplatedString(field.subtitle, contact)
                // A field needs both a title and a subtitle after resolution, so a template field
                // with a null subtitle is dropped just like one with an unresolved placeholder.
                var success: Boolean = (field.title != null && field.subtitle != null)
                // Values are only resolved for fields that have a title and a subtitle
                if (success) {
                    val resolvedVals = ArrayList<CCAPIValue>()
                    for (fieldVal in field.values) {
                        if (fieldVal.value != null) {
                            fieldVal.value = getTemplatedString(fieldVal.value, contact)
                            if (fieldVal.value == null) {
                                success = false
                            }
                        }
                        resolvedVals.add(fieldVal)
                    }
                    field.values = resolvedVals
                }
                if (success) {
                    this.fields.add(field)
                }
            }
    }

    /**
     * Returns null for null input and the input itself when it does not start with "$". Otherwise
     * it returns the contact property whose placeholder matches the whole string: "$city" yields
     * contact.city, while "$City" falls to else and yields null. A matched property that is null
     * also yields null, which callers treat as failure, and any exception while reading is printed
     * and turned into null.
     */
    private fun getTemplatedString(str: String?, contact: CCAPIContact): String? {
        if (str == null) {
            return null
        }
        if (!str.startsWith("$")) {
            return str
        }

        try {
            return when (str) {
                "\$latitude" -> contact.latitude
                "\$address2" -> contact.address2
                "\$image_url2" -> contact.image_url2
                "\$salutation" -> contact.salutation
                "\$description" -> contact.description
                "\$custom_map_url" -> contact.custom_map_url
                "\$other_phone" -> contact.other_phone
                "\$last_name" -> contact.last_name
                "\$message" -> contact.message
                "\$office_locations" -> contact.office_locations
                "\$specialties" -> contact.specialties

                "\$first_name" -> contact.first_name
                "\$custom_map_url2" -> contact.custom_map_url2
                "\$iid" -> contact.iid
                "\$zip" -> contact.zip
                "\$city" -> contact.city
                "\$tags" -> contact.tags
                "\$type" -> contact.type
                "\$zip4" -> contact.zip4
                "\$office_phone" -> contact.office_phone
                "\$mobile_phone" -> contact.mobile_phone
                "\$degree" -> contact.degree
                "\$ext_id" -> contact.ext_id
                "\$image_url" -> contact.image_url
                "\$middle_name" -> contact.middle_name
                "\$home_phone" -> contact.home_phone
                "\$suffix" -> contact.suffix
                "\$email" -> contact.email
                "\$hours" -> contact.hours
                "\$notes" -> contact.notes
                "\$state" -> contact.state
                "\$title" -> contact.title
                "\$ext_id2" -> contact.ext_id2
                "\$address" -> contact.address
                "\$sub_type" -> contact.sub_type
                "\$insurance" -> contact.insurance
                "\$subtitle" -> contact.subtitle
                "\$short_title" -> contact.short_title
                "\$longitude" -> contact.longitude
                "\$address_returns" -> contact.address_returns

                "\$url1" -> contact.url1
                "\$url2" -> contact.url2
                "\$url3" -> contact.url3

                "\$cust1" -> contact.cust1
                "\$cust2" -> contact.cust2
                "\$cust3" -> contact.cust3
                "\$cust4" -> contact.cust4
                "\$cust5" -> contact.cust5
                "\$cust6" -> contact.cust6
                "\$cust7" -> contact.cust7
                "\$cust8" -> contact.cust8
                else -> null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    companion object {

        @Suppress("unused")
        private val TAG = "CCAPIContactViewModel"
    }
}
