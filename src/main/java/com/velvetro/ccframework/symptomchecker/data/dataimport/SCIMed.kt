/*
 * Holds one medication row; id and perId start at -1, the value SCIMedDataSource treats as not
 * stored, and toString gives the name.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

/**
 * A med for a person
 */
class SCIMed
{
    var id: Long = -1
    var perId: Long = -1
    var name: String = ""
    var dosage: String? = null
    var strength: String? = null
    var frequency: String? = null
    var rxNumber: String? = null
    var pharmcyPh: String? = null
    var notes: String? = null

    override fun toString(): String
    {
        return name
    }
}
