/*
 * Defines the SQLite "files" table: builds its create statement, exposes its name, and creates the
 * table during upgrades that start below schema version 4.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class FilesTable implements DatabaseTable {

    /**
     * Class members & methods
     */
    private static final String tableName = "files";

    /**
     * Stages a file's transfer can be in.
     */
    public enum LoadStatus {
        NOT_STARTED,
        PROCESSING,
        REQUESTING_URL,
        UPLOADING,
        DOWNLOADING,
        COMPLETED,
        FAILED,
        PREVIEW_ERROR,
    }

    /**
     * Instance members & methods
     */
    @Override
    public String getCreateStatement() {
        StringBuilder tableCreateCmd = new StringBuilder();
        // Builds a single statement in which relatedMessageRowID falls back to -1 when an insert
        // gives no value.
        tableCreateCmd.append("create table ")
                .append(tableName)
                .append("(")
                .append("_id")
                .append(" integer primary key autoincrement,")
                .append("preview").append(" text,")
                .append("swiftPath").append(" text,")
                .append("fileType").append(" text,")
                .append("localUrl").append(" text,")
                .append("loadStatus").append(" integer,")
                .append("localUrlTimestamp").append(" big int,")
                .append("relatedMessageRowID").append(" integer default -1);");
        return tableCreateCmd.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only upgrades starting below version 4 create the table; the statement has no "if not
        // exists", so running it where the table already exists would throw.
        if (oldVersion < 4) {
            db.execSQL(getCreateStatement());
        }

    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
