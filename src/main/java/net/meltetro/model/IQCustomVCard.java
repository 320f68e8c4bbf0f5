/*
 * Builds an XMPP IQ stanza of type set between two addresses. It carries an empty query element in
 * the childElementNamespace namespace, and every instance gets the same stanza id, vcard-update.
 */
package net.meltetro.model;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;

public class IQCustomVCard extends IQ {

    public static final String childElementName = "query";
    public static final String childElementNamespace = "xun:vcard:update";

    public IQCustomVCard(Jid from, Jid to) {
        super(childElementName, childElementNamespace);
        setFrom(from);
        setTo(to);
        setType(Type.set);
        setStanzaId("vcard-update");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        // Closes the opening tag with no attributes or children, so the element is sent empty.
        iqChildElementXmlStringBuilder.rightAngleBracket();
        return iqChildElementXmlStringBuilder;
    }

}
