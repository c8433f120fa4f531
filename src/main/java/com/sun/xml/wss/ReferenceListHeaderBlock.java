package com.sun.xml.wss;

import java.util.ArrayList;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The URIs of an xenc:ReferenceList's xenc:DataReference elements ("#id"), to which the
 * cipher references of following header xenc:EncryptedData ("cid:x") may be added.
 */
public class ReferenceListHeaderBlock {

    private final ArrayList references = new ArrayList();

    public ReferenceListHeaderBlock() {
    }

    public ReferenceListHeaderBlock(SOAPElement referenceList) {
        NodeList dataReferences = referenceList.getElementsByTagNameNS(MessageConstants.XENC_NS, "DataReference");
        for ( int i = 0; i < dataReferences.getLength(); i++ ) {
            addReference(((Element) dataReferences.item(i)).getAttribute("URI"));
        }
    }

    public void addReference(String uri) {
        references.add(uri);
    }

    public ArrayList getReferences() {
        return references;
    }
}
