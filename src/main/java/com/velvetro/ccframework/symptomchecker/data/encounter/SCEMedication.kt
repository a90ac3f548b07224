/*
 * Holds one medication entry: an id plus text fields. It can be filled from an imported medication
 * record or compared field by field with another entry.
 */
package com.velvetro.ccframework.symptomchecker.data.encounter

import com.velvetro.acframework.json.JsonableBase
import com.velvetro.ccframework.symptomchecker.data.dataimport.SCIMed
import com.velvetro.ccframework.util.CCNumberUtil
import org.json.JSONObject

class SCEMedication : JsonableBase {
    var id: String? = null

    var name: String? = null
    var dosage: String? = null
    var strength: String? = null
    var frequency: String? = null
    var rx_number: String? = null
    var notes: String? = null

    constructor() {}
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    /**
     * Gives the entry a freshly generated id rather than taking one from the import, then copies
     * the text fields.
     */
    fun fillFromImport(med: SCIMed) {
        this.id = CCNumberUtil.generateId()
        this.name = med.name
        this.dosage = med.dosage
        this.strength = med.strength
        this.frequency = med.frequency
        this.rx_number = med.rxNumber
        this.notes = med.notes
    }

    /**
     * True only when id, name, dosage, strength, frequency and rx_number all match ignoring case
     * and none of them is null in m. notes are not compared.
     */
    fun isExactMatch(m: SCEMedication): Boolean {
        return (m.id != null && m.id.equals(id, ignoreCase = true)) &&
                (m.name != null && m.name.equals(name, ignoreCase = true)) &&
                (m.dosage != null && m.dosage.equals(dosage, ignoreCase = true)) &&
                (m.strength != null && m.strength.equals(strength, ignoreCase = true)) &&
                (m.frequency!= null && m.frequency.equals(frequency, ignoreCase = true)) &&
                (m.rx_number!= null && m.rx_number.equals(rx_number, ignoreCase = true)) }

    companion object {
        const val TAG = "SCEMedication"
    }
}
