/*
 * Passes one list of AlbumsModel between callers through a single enum instance: setData stores
 * it, getData takes it out, and hasData tells whether a list is waiting.
 */
package net.meltetro.util;

import java.util.ArrayList;

import net.meltetro.model.AlbumsModel;

public enum DataHolder {
    INSTANCE;

    private ArrayList<AlbumsModel> mObjectList;

    public static boolean hasData() {
        return INSTANCE.mObjectList != null;
    }

    public static void setData(ArrayList<AlbumsModel> objectList) {
        INSTANCE.mObjectList = objectList;
    }

    // Returns the stored list once and clears it
    public static ArrayList<AlbumsModel> getData() {
        DataHolder holder = INSTANCE;
        ArrayList<AlbumsModel> retList = holder.mObjectList;
        holder.mObjectList = null;
        return retList;
    }
}
