/*
 * Holds shared constants: a request code, keys for passing image lists and a multi-select flag
 * through Intent extras, and server URL paths without a host.
 */
package net.meltetro.util;

public class AppConstants {

    //Request Code
    public static final int REQUEST_CAMERA = 4097;

    //Intent constants
    public static final String EXTRA_ORIGINAL_IMAGES  = "extra_original_images";
    public static final String EXTRA_SELECTED_IMAGES = "extra_selected_images";
    public static final String EXTRA_MULTI_SELECT = "extra_multi_select";

    //URL paths
    public static final String URL_FOLLOW_BUSINESS = "/xun/business/follow";
    public static final String URL_MUTE_UPDATE = "/xun/user/setting/notification/chatroom/message/mute/update";
}
