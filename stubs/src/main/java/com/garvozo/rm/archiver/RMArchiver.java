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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.garvozo.rm.shape.RMCrossTab;
import com.garvozo.rm.shape.RMCrossTabCell;
import com.garvozo.rm.shape.RMCrossTabDivider;
import com.garvozo.rm.shape.RMCrossTabFrame;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMImageShape;
import com.garvozo.rm.shape.RMLabels;
import com.garvozo.rm.shape.RMOvalShape;
import com.garvozo.rm.shape.RMPencilShape;
import com.garvozo.rm.shape.RMPolygonShape;
import com.garvozo.rm.shape.RMSpringShape;
import com.garvozo.rm.shape.RMStarShape;
import com.garvozo.rm.shape.RMSwitchShape;
import com.garvozo.rm.shape.RMTableGroup;
import com.garvozo.rm.shape.j2dshapes.Barcode;
import com.garvozo.rm.shape.j2dshapes.PieChart;
import com.garvozo.rm.shape.rm2dshapes.RMBarcode;
import com.garvozo.rm.shape.rm2dshapes.RMCategoryChart;
import com.garvozo.rm.shape.rm2dshapes.RMPieChart;
import com.garvozo.rm.shape.rm2dshapes.RMRadarChart;
import com.garvozo.rm.shape.rm2dshapes.RMTimeseriesChart;
import com.garvozo.rm.shape.rm2dshapes.RMXYChart;
import com.garvozo.rm.shape.RMLineShape;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMParentShape;
import com.garvozo.rm.shape.RMRectShape;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;

/**
 * Archive XML: one element per shape (document, page, group, text, rect, line, table, row, and the designer's shapes),
 * its bounds, font and settings as attributes, its children as child elements (and parts such as a table's groupings
 * or a chart's pens as elements the shape reads itself); a text element's content is its text.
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

    /** Reads a document from an archive element (see {@link RXElement}); elements of unknown shapes are skipped. */
    public RMDocument readDocument(Element element) {
        if (!SHAPES.containsKey(element.getTagName())) {
            // another archive format: take the pages found in it
            RMDocument doc = new RMDocument();
            org.w3c.dom.NodeList pages = element.getElementsByTagName("page");
            for (int i = 0; i < pages.getLength(); i++) {
                doc.addChild(fromElement((Element) pages.item(i)));
            }
            return doc;
        }
        RMShape shape = fromElement(element);
        if (shape instanceof RMDocument doc) {
            return doc;
        }
        RMDocument doc = new RMDocument();
        if (shape instanceof RMPage page) {
            doc.addChild(page);
        }
        return doc;
    }

    /** The shape class archived under each element name. */
    private static final Map<String, Supplier<RMShape>> SHAPES = new HashMap<>();

    static {
        for (Supplier<RMShape> s : List.<Supplier<RMShape>>of(RMDocument::new, RMPage::new, RMParentShape::new, RMTextShape::new,
                RMRectShape::new, RMLineShape::new, RMTable::new, RMTableRow::new, RMOvalShape::new, RMStarShape::new,
                RMPolygonShape::new, RMPencilShape::new, RMImageShape::new, RMLabels::new, RMCrossTabFrame::new, RMCrossTab::new,
                RMCrossTabCell::new, RMCrossTabDivider::new, RMSpringShape::new, RMSwitchShape::new, RMTableGroup::new,
                RMBarcode::new, RMCategoryChart::new, RMPieChart::new, RMRadarChart::new, RMXYChart::new, RMTimeseriesChart::new,
                Barcode::new, PieChart::new)) {
            SHAPES.put(s.get().getXMLName(), s);
        }
    }

    private static RMShape fromElement(Element element) {
        Supplier<RMShape> supplier = SHAPES.get(element.getTagName());
        if (supplier == null) {
            throw new IllegalArgumentException("Unknown report element <" + element.getTagName() + ">");
        }
        RMShape shape = supplier.get();
        shape.readXML(element);
        if (shape instanceof RMParentShape parent) {
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element child && SHAPES.containsKey(child.getTagName())) {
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
        shape.readDone();
        return shape;
    }
}
