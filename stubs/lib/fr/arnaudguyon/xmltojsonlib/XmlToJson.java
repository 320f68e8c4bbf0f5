/* Stand-in for fr.arnaudguyon.xmltojsonlib (not served by Maven Central): only the members this app calls. */
package fr.arnaudguyon.xmltojsonlib;

import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Converts XML to JSON: the root element becomes the one key of the result. An element with
 * attributes or child elements becomes an object (attributes, xmlns included, as string members;
 * children under their names, repeated names as an array; its own text under "content"); any
 * other element becomes its trimmed text.
 */
public class XmlToJson {
    private static final String TAG = "XmlToJson";
    private static final String CONTENT = "content";

    private final String xml;

    private XmlToJson(String xml) {
        this.xml = xml;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            return new XmlToJson(xml);
        }
    }

    /** The JSON form, or null when the XML cannot be parsed. */
    public JSONObject toJson() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return new JSONObject();
                }
            }
            JSONObject result = new JSONObject();
            result.put(parser.getName(), readElement(parser));
            return result;
        } catch (XmlPullParserException | IOException | JSONException e) {
            Log.e(TAG, "cannot convert XML", e);
            return null;
        }
    }

    /** Reads from the element's start tag to its end tag. */
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readElement(parser);
                Object existing = object.opt(name);
                if (existing == null) {
                    object.put(name, child);
                } else if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(child);
                } else {
                    object.put(name, new JSONArray().put(existing).put(child));
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed element");
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            object.put(CONTENT, content);
        }
        return object;
    }
}
