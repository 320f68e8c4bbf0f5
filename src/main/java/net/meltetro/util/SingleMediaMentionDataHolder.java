/*
 * Hands mention data from one screen to the next through a single enum instance: setData stores
 * tag positions and member phone numbers, and each getter returns its array once and then clears
 * it.
 */
package net.meltetro.util;

public enum SingleMediaMentionDataHolder
{
    INSTANCE;

    private int[][] tagPosition;
    private String[] memberPhoneNo;

    /**
     * True only while both arrays are set and unread, so check it before calling either getter.
     */
    public static boolean hasData()
    {
        return INSTANCE.tagPosition != null && INSTANCE.memberPhoneNo != null;
    }
    
    public static void setData(int[][] tagPosition, String[] memberPhoneNo)
    {
        INSTANCE.tagPosition = tagPosition;
        INSTANCE.memberPhoneNo = memberPhoneNo;
    }

    public static int[][] getTagPositionData()
    {
        int[][] data = INSTANCE.tagPosition;
        INSTANCE.tagPosition = null;
        return data;
    }

    public static String[] getMemberPhoneNoData()
    {
        String[] data = INSTANCE.memberPhoneNo;
        INSTANCE.memberPhoneNo = null;
        return data;
    }
}
