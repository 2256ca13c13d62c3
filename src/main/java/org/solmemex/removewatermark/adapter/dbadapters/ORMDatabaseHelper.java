/*
 * Opens the app's SQLite file RemoveAddLOGO.sqlite at schema version 1 through ORMLite and hands
 * out one cached DAO for LOGOSTemplates rows. The table is created only when the database file is
 * first made. Closing the helper drops the cached DAO, so the next templateDao call fetches a new
 * one.
 */
package org.solmemex.removewatermark.adapter.dbadapters;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.solmemex.removewatermark.model.LOGOSTemplates;

class ORMDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private Dao<LOGOSTemplates, Integer> dao = null;

    ORMDatabaseHelper(Context context) {
        super(context, "RemoveAddLOGO.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource source) {
        try {
            TableUtils.createTable(connectionSource, LOGOSTemplates.class);
        } catch (SQLException e) {
            Log.e(ORMDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }
    /**
     * The DAO is created lazily on first use. If getDao throws, the result is null and the next
     * call tries again.
     */
    Dao<LOGOSTemplates, Integer> templateDao() {
        if (dao == null) {
            try {
                dao = getDao(LOGOSTemplates.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return dao;
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    @Override
    public void close() {
        super.close();
        dao = null;
    }
}
