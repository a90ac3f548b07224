/*
 * Reads and writes rows of the person table in the same database, following the open, act, close
 * pattern of SCIMedDataSource so no connection outlives a call. Allergy and notes can be read or
 * set alone, or together with the name through updateRow. Deleting a person first deletes that
 * person's meds through SCIMedDataSource, then the person row.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class SCIPersonDataSource(internal val context: Context)
{
    private var db: SQLiteDatabase? = null
    private val helper: SCISelfCareDBHelper

    /**
     * Returns all persons with their ids and names
     */
    val personNames: MutableList<SCIPerson>
        get()
        {
            // A new query runs on every access, with no ordering clause, so the list order is
            // whatever SQLite returns.
            open()
            val list = ArrayList<SCIPerson>()

            val cursor = db?.query(TABLE_NAME, baseCols, null, null, null, null, null)

            cursor?.moveToFirst()
            while (cursor?.isAfterLast == false)
            {
                val per = SCIPerson()

                per.id = cursor.getLong(0)
                per.name = cursor.getString(1)

                list.add(per)

                cursor.moveToNext()
            }

            cursor?.close()
            close()

            return list
        }

    /**
     * Positions matter: baseCols gives id at 0 and name at 1, and allCols adds allergy at 2 and
     * notes at 3, as the readers expect.
     */
    private val baseCols = arrayOf(FIELD_ID, FIELD_PER_NAME)
    private val allergyCols = arrayOf(FIELD_PER_ALLERGY)
    private val notesCols = arrayOf(FIELD_PER_NOTES)
    private val allCols = arrayOf(FIELD_ID, FIELD_PER_NAME, FIELD_PER_ALLERGY, FIELD_PER_NOTES)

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
     * Stores only the name; allergy and notes start as null. The new row is read back on the same
     * write connection before it is closed.
     */
    fun createRow(name: String): SCIPerson
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_PER_NAME, name)

        val newPerId = db?.insert(TABLE_NAME, null, values)

        val cursor = db?.query(TABLE_NAME, baseCols, FIELD_ID + "=" + newPerId, null, null, null, null)

        val per = SCIPerson()

        if (cursor != null)
        {
            cursor.moveToFirst()
            per.id = cursor.getLong(0)
            per.name = cursor.getString(1)
        }

        cursor?.close()
        close()

        return per
    }

    /**
     * If no row has this id, the SCIPerson is returned as created, with none of the columns copied
     * in.
     */
    fun getPerson(id: Long): SCIPerson
    {
        open()
        val cursor = db?.query(TABLE_NAME, allCols, FIELD_ID + "=" + id, null, null, null, null)
        val per = SCIPerson()

        if (cursor != null && cursor.moveToFirst())
        {
            close()

            per.id = cursor.getLong(0)
            per.name = cursor.getString(1)
            per.allergy = cursor.getString(2)
            per.notes = cursor.getString(3)
        }
        cursor?.close()
        close()

        return per
    }

    fun getAllergy(id: Long): String
    {
        open()

        val cursor = db?.query(TABLE_NAME, allergyCols, FIELD_ID + "=" + id, null, null, null, null)
        val hasRow = cursor?.moveToFirst() == true

        // A null column gives an empty string; an id with no row also gives an empty string.
        val returnValue = (if (hasRow) cursor?.getString(0) else null) ?: ""
        cursor?.close()
        close()

        return returnValue
    }

    /**
     * Changes only the allergy column, leaving name and notes as they are; an id with no row
     * updates nothing.
     */
    fun setAllergy(id: Long, allergyText: String)
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_PER_ALLERGY, allergyText)

        db?.update(TABLE_NAME, values, FIELD_ID + "=" + id, null)

        close()
    }

    fun getNotes(id: Long): String
    {
        open()

        val cursor = db?.query(TABLE_NAME, notesCols, FIELD_ID + "=" + id, null, null, null, null)
        // Same rules as getAllergy: a null notes column or a missing row gives an empty string.
        val hasRow = cursor?.moveToFirst() == true

        val returnValue = (if (hasRow) cursor?.getString(0) else null) ?: ""
        cursor?.close()
        close()

        return returnValue
    }

    fun setNotes(id: Long, notesText: String)
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_PER_NOTES, notesText)

        db?.update(TABLE_NAME, values, FIELD_ID + "=" + id, null)

        close()
    }

    /**
     * Writes name, allergy and notes together, so a null allergy or notes on per clears that
     * column.
     */
    fun updateRow(per: SCIPerson)
    {
        openWrite()
        val values = ContentValues()

        values.put(FIELD_PER_NAME, per.name)
        values.put(FIELD_PER_ALLERGY, per.allergy)
        values.put(FIELD_PER_NOTES, per.notes)

        db?.update(TABLE_NAME, values, FIELD_ID + "=" + per.id, null)

        close()
    }

    /**
     * Meds go first, each delete opening and closing its own connection, so no med row is left
     * with a medperid pointing at a removed person. getMedNames is enough because only the ids are
     * needed.
     */
    fun delete(id: Long)
    {
        val msdb = SCIMedDataSource(context)
        val meds = msdb.getMedNames(id)

        for (med in meds)
        {
            msdb.delete(med.id)
        }

        openWrite()

        db?.delete(TABLE_NAME, FIELD_ID + "=" + id, null)

        close()
    }

    companion object
    {
        const val TABLE_NAME = "person"
        const val FIELD_PER_ID = "perid"
        const val FIELD_PER_NAME = "pername"
        const val FIELD_PER_ALLERGY = "perallergy"
        const val FIELD_PER_NOTES = "pernotes"
        // Same column as FIELD_PER_ID; the queries use this name.
        const val FIELD_ID = "perid"

        // Database creation sql statement
        private val DATABASE_CREATE = ("create table " + TABLE_NAME
                + " ("
                + FIELD_PER_ID
                + " integer primary key autoincrement, "
                + FIELD_PER_NAME
                + " text not null, "
                + FIELD_PER_ALLERGY
                + " text, "
                + FIELD_PER_NOTES
                + " text)")

        fun onCreate(db: SQLiteDatabase)
        {
            db.execSQL(DATABASE_CREATE)
        }

        // Same rule as the medication table: 15 to 16 keeps all persons, any other change drops
        // and recreates the table empty.
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
        {
            if (oldVersion == 15 && newVersion == 16)
                return

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME)
            onCreate(db)
        }
    }
}
