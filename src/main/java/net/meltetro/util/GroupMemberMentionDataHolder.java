/*
 * Keeps one process-wide member list in an enum singleton so that screens can share it. The list
 * is held by reference; clearData sets it to null, and hasData is true even for an empty list.
 */
package net.meltetro.util;

import java.util.ArrayList;

import net.meltetro.model.GroupMember;

public enum GroupMemberMentionDataHolder {
    INSTANCE;

    private ArrayList<GroupMember> groupMemberArrayList;

    public static boolean hasData() {
        return INSTANCE.groupMemberArrayList != null;
    }

    public static void setData(ArrayList<GroupMember> objectList) {
        INSTANCE.groupMemberArrayList = objectList;
    }

    public static ArrayList<GroupMember> getData() {
        return INSTANCE.groupMemberArrayList;
    }

    public static void clearData() {
        INSTANCE.groupMemberArrayList = null;
    }
}
