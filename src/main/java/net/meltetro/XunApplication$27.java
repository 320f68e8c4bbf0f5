/*
 * An ArrayList of strings whose constructor keeps a reference to the XunApplication and fills the
 * list with two vcard keys.
 */
package net.meltetro;

import java.util.ArrayList;

class XunApplication$27 extends ArrayList<String> {
    final /* synthetic */ XunApplication this$0;
    
    XunApplication$27(XunApplication xunApplication) {
        this.this$0 = xunApplication;
        this.add("vcard_image_path");
        this.add("vcard_nickname");
    }
}
