package net.meltetro.util;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A message payload element with its own name and namespace holding one text,
 * e.g. new CustomStanza("tag", "tag", "Sales") gives {@code <tag xmlns="tag">Sales</tag>}.
 */
public class CustomStanza implements ExtensionElement {

    private final String elementName;
    private final String namespace;
    private final String text;

    public CustomStanza(String elementName, String namespace, String text) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.text = text;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.escape(text);
        xml.closeElement(this);
        return xml;
    }
}
