/*
 * Contract for one SQLite table: its name, creation SQL and schema-upgrade handling.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseTable {

    String getCreateStatement();

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public String getTableName();
}
