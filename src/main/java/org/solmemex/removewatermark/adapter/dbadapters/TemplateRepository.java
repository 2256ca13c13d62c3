/*
 * Gives the rest of the app a single entry point for storing, listing, checking and deleting
 * LOGOSTemplates rows, which are matched by their Name column. init must run once with a Context
 * before getInstance, which otherwise returns null; later init calls keep the first instance.
 * Every query goes through the helper's cached DAO. Each SQLException is printed and turned into a
 * false, zero or empty result rather than propagating.
 */
package org.solmemex.removewatermark.adapter.dbadapters;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.solmemex.removewatermark.model.LOGOSTemplates;

public class TemplateRepository {
    private ORMDatabaseHelper dbHelper;

    private static TemplateRepository instance;
    public static void init(Context context) {
        if (instance == null) {
            instance = new TemplateRepository(context);
        }
    }

    public static TemplateRepository getInstance() {
        return instance;
    }

    private TemplateRepository(Context context) {
        dbHelper = new ORMDatabaseHelper(context);
    }

    private ORMDatabaseHelper getHelper(){
        return dbHelper;
    }

    /**
     * Counts the rows whose Name equals the argument. A database error leaves the count at 0, so
     * it reads as no such template.
     */
    public boolean hasTemplate(String name){
        long count = 0;
        try {
            count = getHelper().templateDao().countOf(getHelper().templateDao().queryBuilder().setCountOf(true).where().eq("Name", name).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count > 0;
    }

    /**
     * Rows are sorted by Name in ascending order. If the query fails, the empty list created above
     * is returned.
     */
    public List<LOGOSTemplates> getAllTemplates() {
        QueryBuilder<LOGOSTemplates, Integer> queryBuilder = getHelper().templateDao().queryBuilder();
        List<LOGOSTemplates> list = new ArrayList<LOGOSTemplates>();
        try {
            queryBuilder.orderBy("Name", true);
            list = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
    public boolean hasAnyTemplates(){
        long count = 0;
        try {
            count = getHelper().templateDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count > 0;
    }
    /**
     * Returns true only when create completes without an exception. The row is inserted as given,
     * with no duplicate-name check here, so callers use hasTemplate for that.
     */
    public boolean saveTemplate(LOGOSTemplates data){
        try {
            getHelper().templateDao().create(data);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Deletes every row with that name and returns true even when no row matched; false only means
     * the delete threw.
     */
    public boolean deleteTemplate(String name){
        try {
            DeleteBuilder<LOGOSTemplates, Integer> deleteBuilder = getHelper().templateDao().deleteBuilder();
            deleteBuilder.where().eq("Name", name);
            deleteBuilder.delete();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
