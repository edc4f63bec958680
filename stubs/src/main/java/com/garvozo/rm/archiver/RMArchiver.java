// Stand-in for the report engine's archiver: a document (or any shape) to and from a plain XML element format.
package com.garvozo.rm.archiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;

/**
 * Archive XML: one element per shape (document, page, group, text, rect, line, table, row), its bounds and font
 * as attributes, its children as child elements; a text element's content is its text.
 */
public class RMArchiver {

    /** The shape as UTF-8 XML bytes. */
    public byte[] writeObject(Object object) {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            xml.appendChild(toElement(xml, (RMShape) object));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(xml), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Could not archive " + object, e);
        }
    }

    /** Reads a shape (usually an RMDocument) from archive XML given as bytes or as a String. */
    public Object readObject(Object source) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document xml = source instanceof String text ? builder.parse(new InputSource(new StringReader(text)))
                    : builder.parse(new ByteArrayInputStream((byte[]) source));
            return fromElement(xml.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read report archive XML", e);
        }
    }

    private static Element toElement(Document xml, RMShape shape) {
        Element element = xml.createElement(shape.getXMLName());
        shape.writeXML(element);
        if (shape instanceof RMParentShape parent) {
            for (RMShape child : parent.getChildren()) {
                element.appendChild(toElement(xml, child));
            }
        }
        return element;
    }

    private static RMShape fromElement(Element element) {
        RMShape shape = switch (element.getTagName()) {
            case "document" -> new RMDocument();
            case "page" -> new RMPage();
            case "group" -> new RMParentShape();
            case "text" -> new RMTextShape();
            case "rect" -> new RMRectShape();
            case "line" -> new RMLineShape();
            case "table" -> new RMTable();
            case "row" -> new RMTableRow();
            default -> throw new IllegalArgumentException("Unknown report element <" + element.getTagName() + ">");
        };
        shape.readXML(element);
        if (shape instanceof RMParentShape parent) {
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element child) {
                    RMShape childShape = parent.addChild(fromElement(child));
                    // pages and rows written without a width take their parent's; pages and row cells its height
                    if ((childShape instanceof RMPage || childShape instanceof RMTableRow) && !child.hasAttribute("width")) {
                        childShape.setWidth(parent.getWidth());
                    }
                    if ((childShape instanceof RMPage || parent instanceof RMTableRow) && !child.hasAttribute("height")) {
                        childShape.setHeight(parent.getHeight());
                    }
                }
            }
        }
        return shape;
    }
}
