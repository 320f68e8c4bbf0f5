package net.meltetro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;

public class Common {

    private static final String tag = "Common";

    /**
     * Draws the view as it is currently laid out into a new bitmap of its size.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Looks the country code up in lang_world_country.xml. Type 0 returns its phone code; "" when
     * the country is not listed.
     */
    public static String readCountryLanguage(int type, Context context, String countryCode) {
        Log.i(tag, "readCountryLanguage()");
        String result = "";
        try {
            InputStream is = context.getAssets().open("language/lang_world_country.xml");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            XMLParser xmlParser = new XMLParser();
            NodeList nodeList = xmlParser.getDomElement(new String(buffer, "UTF-8")).getElementsByTagName("language");
            NodeList countries = nodeList.item(0).getChildNodes();
            for (int i = 0; i < countries.getLength(); i++) {
                if (countries.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element country = (Element) countries.item(i);
                    if (type == 0 && countryCode.equalsIgnoreCase(country.getAttribute("country_code"))) {
                        result = country.getAttribute("phone_code");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes the margins of every view inside the search view, so it fills the toolbar.
     */
    public static void trimChildMargins(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            if (child instanceof ViewGroup) {
                trimChildMargins((ViewGroup) child);
            }
        }
    }
}
