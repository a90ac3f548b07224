package com.velvetro.ccframework.symptomchecker.data.dataimport

/**
 * A person row of the legacy selfcare.db
 */
class SCIPerson
{
    // -1 marks a person that has not been read from the database.
    var id: Long = -1
    // Defaults to empty because the name column is not null.
    var name: String = ""
    var allergy: String? = null
    var notes: String? = null

    override fun toString(): String
    {
        // A person never read from the database shows as empty text.
        return name
    }
}
