/*
 * Adds a label to contact view-model data for selection lists; the two-argument constructor copies
 * each listed field from an existing model and attaches the given label.
 */
package com.velvetro.ccframework.ccapi.model.view

// contact model data with an added label
class CCAPISelectableContactViewModel : CCAPIContactViewModel {

    private var storedLabel: String? = null
    val label: String
        get() {
            // The stored label is null only after the no-argument constructor, and it then reads
            // as DEFAULT_LABEL.
            return storedLabel ?: DEFAULT_LABEL
        }

    constructor() : super()

    constructor(model: CCAPIContactViewModel, label: String) : super() {
        this.storedLabel = label

        this.name = model.name
        this.title = model.title
        this.subtitle = model.subtitle
        this.description = model.description
        this.message = model.message
        this.filename_img_hero = model.filename_img_hero
        this.filename_img_thumbnail = model.filename_img_thumbnail
        // Objects are assigned by reference, so the new model shares these values with the source
        // model.
        this.buttons = model.buttons
        this.fields = model.fields
        this.contact = model.contact
        this.template = model.template
    }

    companion object {
        val DEFAULT_LABEL = "Office"
    }
}
