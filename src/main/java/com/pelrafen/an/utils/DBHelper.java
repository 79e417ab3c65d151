/*
 * Opens the SQLite file that backs the user store and lets Cupboard build its tables from the four
 * registered entity classes. Registration runs once at class load, before onCreate or onUpgrade
 * can be reached.
 */
package com.pelrafen.an.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrafen.an.model.DewarpState;
import com.pelrafen.an.model.EventWithTag;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerSetting;

import nl.qbusict.cupboard.CupboardFactory;

class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "configurations.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older file.
     */
    private static final int DATABASE_VERSION = 9;

    private static DBHelper instance;

    static {
        // Cupboard initialization
        CupboardFactory.cupboard().register(Server.class);
        CupboardFactory.cupboard().register(DewarpState.class);
        CupboardFactory.cupboard().register(EventWithTag.class);
        CupboardFactory.cupboard().register(ServerSetting.class);
    }

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily creates one shared helper on the first call; later calls ignore the context they
     * pass.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not consulted; Cupboard upgrades the tables of every registered
        // class.
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }

}
