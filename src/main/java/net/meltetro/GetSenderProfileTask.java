package net.meltetro;

import java.util.ArrayList;

/**
 * The vcard table columns read for a message sender's profile (picture and nickname), in the
 * form the vCardDBHelper select takes its column list.
 */
public class GetSenderProfileTask extends ArrayList<String> {

    public GetSenderProfileTask(XunApplication application) {
        add("vcard_image_path");
        add("vcard_nickname");
    }
}
