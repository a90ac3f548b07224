package com.velvetro.ccframework.adapter

import com.velvetro.ccframework.symptomchecker.data.content.SCCategory

/**
 * Handles row data for all CC content views.
 * Try to be flexible: there are setter/getters to hide the verbose getValue pattern
 *
 *
 * TODO: Consider using a row data base class?
 * TODO: Consider a 'models' package?
 *
 */
class CCRowData {
    var text // row text
            : String? = null
        protected set
    protected var subText: String = "" // row subtitle
    protected var redLabel // show name in red text
            = false
    protected var disclosure: String? = null
    protected var subrows: MutableList<CCRowData> = ArrayList<CCRowData>() // For prompts
    protected var keys: MutableList<String> = ArrayList<String>() // keys for identifying contents in a prompt
    var rank // for prompt results filtered by search term
            = 0
    protected var command = false // signals not to handle the event like a selection CS what was selected
    var id: Int = 0

    // CC type-specific ID (like an NCI Concept Code)
    protected var glyphId // icon or glyph ID for row
            = 0
    protected var imageName // for rows that show an image
            : String? = null
    protected var section = false // A section/header row
    protected var level = 0 // for heriarchical structures
    var relatedObj: Any? = null // TODO: Is this ever even used?
    var `object`: Any? = null // Related object

    // glyph for icon font
    var icon: String? = null // name of image in assets CS 'fa-image'

    /**
     * When text is null the id stays 0, so every null-text row shares id 0; otherwise the id is
     * the text's hashCode, so rows with equal text get equal ids.
     */
    constructor(text: String?) {
        this.text = text
        if (this.text != null) id = this.text.hashCode()
    }

    /**
     * The id is taken as given here, not derived from the text, so callers can keep ids distinct
     * even when the text repeats.
     */
    constructor(text: String, id: Int) {
        this.text = text
        this.id = id
    }

    fun getSubRows(): MutableList<CCRowData> {
        return subrows
    }

    constructor(text: String, id: Int, section: Boolean) : this(text, id) {
        this.section = section
    }

    constructor(text: String, id: Int, imageName: String) : this(text, id) {
        this.imageName = imageName
    }

    constructor(text: String, id: Int, c: SCCategory) : this(text, id) {
        `object` = c
    }

    constructor(text: String, id: Int, glyphId: Int) : this(text, id) {
        this.glyphId = glyphId
    }

    constructor(text: String, id: Int, glyphId: Int, level: Int) : this(text, id, glyphId) {
        this.level = level
    }

    /**
     * The _2 setters return this so calls can be chained after a constructor, as in CCRowData(t,
     * id).setLevel_2(1).setCommand_2(true).
     */
    fun setSection_2(section: Boolean): CCRowData {
        this.section = section
        return this
    }

    fun isSection(): Boolean {
        return section
    }

    fun isCommand(): Boolean {
        return this.command
    }

    fun setCommand_2(command: Boolean): CCRowData {
        this.command = command
        return this
    }

    // Builder stuff
    fun setGlyphId_2(value: Int): CCRowData {
        glyphId = value
        return this
    }

    fun setImageName_2(value: String): CCRowData {
        imageName = value
        return this
    }

    fun setLevel_2(value: Int): CCRowData {
        this.level = value
        return this
    }

    fun addSubRow(row: CCRowData) {
        subrows.add(row)
    }

    fun addKey(key: String) {
        keys.add(key)
    }

    fun hasKey(key: String): Boolean {
        return this.keys.contains(key)
    }

    /**
     * This needs an exact match on the whole key, the same as hasKey; a partial key will not
     * match.
     */
    fun matchKey(keyPart: String): Boolean {
        return this.keys.contains(keyPart)
    }

    fun setRedLabel_2(value: Boolean): CCRowData {
        this.redLabel = value
        return this
    }

    fun setSubText_2(value: String): CCRowData {
        this.subText = value
        return this
    }

    fun setDisclosure_2(value: String): CCRowData {
        this.disclosure = value
        return this
    }

    fun setObject(o: Any?): CCRowData {
        `object` = o
        return this
    }
}
