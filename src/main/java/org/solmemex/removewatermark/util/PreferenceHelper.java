package org.solmemex.removewatermark.util;

import java.util.ArrayList;

import org.solmemex.removewatermark.model.GalleryContentModel;

/**
 * Reads and writes the default shared preferences through AppUtils. Lists are stored as
 * ObjectSerializer strings.
 */
public class PreferenceHelper {

    public static Object getPreference(String key, Object defaultValue) {
        return AppUtils.loadPreference(key, defaultValue);
    }

    public static void putPreference(String key, Object value) {
        AppUtils.savePreference(key, value);
    }

    /**
     * Gives null when nothing is stored or the stored string cannot be read back.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<GalleryContentModel> getList(String key) {
        String value = getPreference(key, "").toString();
        if (value.length() == 0)
            return null;
        try {
            return (ArrayList<GalleryContentModel>) ObjectSerializer.deserializeFromString(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static void putList(String key, ArrayList<GalleryContentModel> list) {
        try {
            putPreference(key, ObjectSerializer.serializeToString(list));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
