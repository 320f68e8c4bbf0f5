package net.meltetro.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML text (e.g. the countries list in assets) into a DOM document.
 */
public class XMLParser {

    private String tag = getClass().getSimpleName();

    /**
     * Returns null when the text is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(xml));
            return builder.parse(source);
        } catch (Exception e) {
            Log.e(tag, "getDomElement: " + e.getMessage());
            return null;
        }
    }

    /**
     * The text held directly by the element, e.g. "Malaysia" for {@code <country id="1">Malaysia</country>}.
     */
    public String getNodeValue(Node elem) {
        StringBuilder value = new StringBuilder();
        if (elem != null) {
            for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    value.append(child.getNodeValue());
                }
            }
        }
        return value.toString();
    }
}
