/*
 * Opens selfcare.db at version 16 through SQLiteOpenHelper, creating the person table and then the
 * medication table on first use, and handing each upgrade to both tables' own onUpgrade rules.
 */
package com.velvetro.ccframework.symptomchecker.data.dataimport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SCISelfCareDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
{
    override fun onCreate(database: SQLiteDatabase)
    {
        SCIPersonDataSource.Companion.onCreate(database)
        SCIMedDataSource.Companion.onCreate(database)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    {
        SCIPersonDataSource.Companion.onUpgrade(db, oldVersion, newVersion)
        SCIMedDataSource.Companion.onUpgrade(db, oldVersion, newVersion)
    }

    companion object
    {
        // Raising this makes SQLiteOpenHelper call onUpgrade; any step other than 15 to 16 wipes
        // both tables.
        const val DATABASE_VERSION = 16
        const val DATABASE_NAME = "selfcare.db"
    }

}
