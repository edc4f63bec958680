// Stand-in for the report engine's archive parser: XML bytes to an RXElement.
package com.garvozo.rm.archiver;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class RXElementParser {

    public RXElement parse(byte[] bytes) {
        try {
            return new RXElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes)).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse archive XML", e);
        }
    }
}
