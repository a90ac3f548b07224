/*
 * Reads and writes rows of the medication table in the SQLite database behind SCISelfCareDBHelper.
 * Every public method opens a readable or writable connection, runs one insert, query, update or
 * delete, closes the cursor and then the helper, so no connection is held between calls. Each row
 * belongs to a person through medperid, and ADD_MED_ID (-1) marks a med that has no row yet. The
 * companion object builds the table and decides on upgrade whether it is kept or dropped.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SCIMedDataSource(context: Context)
{
    /**
     * Replaced by open or openWrite at the start of each call; it is only meaningful until close
     * runs.
     */
    private var db: SQLiteDatabase? = null
    private val helper: SCISelfCareDBHelper

    /**
     * Column order matters: the read methods fetch values by position, so baseCols gives id at 0
     * and name at 1, and allCols puts its columns at 0 to 8 as getAll and getAllMeds expect.
     */
    private val baseCols = arrayOf(FIELD_MED_ID, FIELD_MED_NAME)
    private val allCols = arrayOf(FIELD_MED_ID, FIELD_MED_PERID, FIELD_MED_NAME, FIELD_MED_DOSAGE, FIELD_MED_STRENGTH, FIELD_MED_FREQUENCY, FIELD_MED_RX_NUMBER, FIELD_MED_PHARMACY_PH, FIELD_MED_NOTES)

    init
    {
        this.helper = SCISelfCareDBHelper(context)
    }

    private fun open()
    {
        db = helper.readableDatabase
    }

    private fun openWrite()
    {
        db = helper.writableDatabase
    }

    private fun close()
    {
        helper.close()
    }

    /**
     * Inserts every field except id, which the table assigns, then returns the stored row via
     * getAll. If insert fails it returns -1, which getAll treats as ADD_MED_ID and answers with a
     * blank med.
     */
    fun createRow(newMed: SCIMed): SCIMed
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_MED_PERID, newMed.perId)
        values.put(FIELD_MED_NAME, newMed.name)
        values.put(FIELD_MED_DOSAGE, newMed.dosage)
        values.put(FIELD_MED_STRENGTH, newMed.strength)
        values.put(FIELD_MED_FREQUENCY, newMed.frequency)
        values.put(FIELD_MED_RX_NUMBER, newMed.rxNumber)
        values.put(FIELD_MED_PHARMACY_PH, newMed.pharmcyPh)
        values.put(FIELD_MED_NOTES, newMed.notes)

        val newMedId = db?.insert(TABLE_NAME, null, values)

        // The connection is closed first because getAll opens and closes its own.
        close()

        return getAll(newMedId)
    }

    /**
     * Fills only id and name; the other fields keep their SCIMed defaults.
     */
    fun getMedNames(perId: Long): List<SCIMed>
    {
        open()
        val list = ArrayList<SCIMed>()

        val cursor = db?.query(TABLE_NAME, baseCols, "$FIELD_MED_PERID=$perId", null, null, null, null)

        cursor?.moveToFirst()
        // With no rows, moveToFirst leaves the cursor after the last row, so the loop does not
        // run; a null cursor gives null, which is not false, so the loop is skipped too.
        while (cursor?.isAfterLast == false)
        {
            val med = SCIMed()

            med.id = cursor.getLong(0)
            med.name = cursor.getString(1) ?: ""

            list.add(med)

            cursor.moveToNext()
        }

        cursor?.close()
        close()

        return list
    }

    fun getAll(id: Long?): SCIMed
    {
        open()
        val med = SCIMed()

        // -1 returns a blank med without querying; a null id fails this test and queries
        // "medid=null", which matches nothing.
        if (id == ADD_MED_ID.toLong())
        {
            close()
            return med
        }

        val cursor = db?.query(TABLE_NAME, allCols, "$FIELD_MED_ID=$id", null, null, null, null)

        // An id with no matching row returns an empty med, as for ADD_MED_ID.
        if (cursor?.moveToFirst() == false)
        {
            cursor.close()
            close()
            return med
        }

        // A null cursor passes the check above, so these fallbacks leave a blank med with id -1.
        med.id = cursor?.getLong(0) ?: ADD_MED_ID.toLong()
        med.perId = cursor?.getLong(1) ?: -1
        med.name = cursor?.getString(2) ?: ""
        med.dosage = cursor?.getString(3)
        med.strength = cursor?.getString(4)
        med.frequency = cursor?.getString(5)
        med.rxNumber = cursor?.getString(6)
        med.pharmcyPh = cursor?.getString(7)
        med.notes = cursor?.getString(8)

        cursor?.close()
        close()

        return med
    }

    fun getAllMeds(perId: Long): List<SCIMed>
    {
        val list = ArrayList<SCIMed>()

        open()
        // -1 yields an empty list with no query.
        if (perId == -1L)
        {
            close()
            return list
        }

        val cursor = db?.query(TABLE_NAME, allCols, "$FIELD_MED_PERID=$perId", null, null, null, null)

        cursor?.moveToFirst()
        while (cursor?.isAfterLast == false)
        {
            val med = SCIMed()

            med.id = cursor.getLong(0)
            med.perId = cursor.getLong(1)
            med.name = cursor.getString(2)
            med.dosage = cursor.getString(3)
            med.strength = cursor.getString(4)
            med.frequency = cursor.getString(5)
            med.rxNumber = cursor.getString(6)
            med.pharmcyPh = cursor.getString(7)
            med.notes = cursor.getString(8)

            list.add(med)

            cursor.moveToNext()
        }

        cursor?.close()
        close()

        return list
    }

    /**
     * Selects the row by med.id and rewrites every column except medperid, so a med stays with its
     * person; an id with no row changes nothing.
     */
    fun updateRow(med: SCIMed)
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_MED_NAME, med.name)
        values.put(FIELD_MED_DOSAGE, med.dosage)
        values.put(FIELD_MED_STRENGTH, med.strength)
        values.put(FIELD_MED_FREQUENCY, med.frequency)
        values.put(FIELD_MED_RX_NUMBER, med.rxNumber)
        values.put(FIELD_MED_PHARMACY_PH, med.pharmcyPh)
        values.put(FIELD_MED_NOTES, med.notes)

        db?.update(TABLE_NAME, values, "$FIELD_MED_ID=${med.id}", null)

        close()
    }

    fun delete(id: Long)
    {
        openWrite()

        db?.delete(TABLE_NAME, "$FIELD_MED_ID=$id", null)

        close()
    }

    companion object
    {
        const val TABLE_NAME = "medication"
        const val FIELD_MED_ID = "medid"
        const val FIELD_ID = "medid"
        const val FIELD_MED_PERID = "medperid"
        const val FIELD_MED_NAME = "medname"
        const val FIELD_MED_DOSAGE = "meddosage"
        const val FIELD_MED_STRENGTH = "medstrength"
        const val FIELD_MED_FREQUENCY = "medfrequency"
        const val FIELD_MED_RX_NUMBER = "medrxnumber"
        const val FIELD_MED_PHARMACY_PH = "medpharmaph"
        const val FIELD_MED_NOTES = "mednotes"

        const val ADD_MED_ID = -1

        // Database creation sql statement
        private val DATABASE_CREATE = ("create table " + TABLE_NAME
                + " ( "
                + FIELD_MED_ID
                + " integer primary key autoincrement, "
                + FIELD_MED_PERID
                + " integer not null, "
                + FIELD_MED_NAME
                + " text not null, "
                + FIELD_MED_DOSAGE
                + " text, "
                + FIELD_MED_STRENGTH
                + " text, "
                + FIELD_MED_FREQUENCY
                + " text, "
                + FIELD_MED_RX_NUMBER
                + " text, "
                + FIELD_MED_PHARMACY_PH
                + " text, "
                + FIELD_MED_NOTES
                + " text "
                + ")")

        fun onCreate(db: SQLiteDatabase)
        {
            db.execSQL(DATABASE_CREATE)
        }

        // Going from 15 to 16 keeps the table; any other pair, e.g. 14 to 16, drops it with every
        // stored med, then creates it empty.
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
        {
            if (oldVersion == 15 && newVersion == 16)
                return

            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }

}
