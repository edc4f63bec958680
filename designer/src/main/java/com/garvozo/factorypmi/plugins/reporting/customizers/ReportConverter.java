/*
 * Turns a grid report panel from the older reporting component into a new report resource, plus a
 * report viewer placed beside the panel in the window. convert() duplicates the panel through the
 * workspace and serializes the panel's template to XML. It then rewrites image, barcode, graph,
 * line-chart and fill nodes in the DOM, parses the result into the newer document model and stores
 * it as a project resource. The viewer is added to the same container. When the viewer fires
 * "reportParamsLoaded", the listener moves the duplicate's values and bindings onto it and removes
 * the duplicate. Fields set in convert() (duplicate, reportViewer, reportResource, reportName) are
 * read by that later step, so convert() must run first.
 */
package com.garvozo.factorypmi.plugins.reporting.customizers;

import com.google.zxing.BarcodeFormat;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.plugins.reporting.components.ReportPanel;
import com.garvozo.factorypmi.plugins.reporting.components.report.DataSetDataSource;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.components.ReportViewer;
import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.archiver.RXElement;
import com.garvozo.rm.archiver.RXElementParser;
import com.garvozo.rm.shape.j2dshapes.AbstractJ2DShape;
import com.garvozo.rm.shape.rm2dshapes.RMAbstractXYChart;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.reportmill.base.RMDocument;
import com.ribs.RXArchiver;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Converts a grid report panel to a RM report. Does an entire xml tree searching for various
 * components to adjust ex: updating barcode's and charts
 */
public class ReportConverter {

	/**
	 * The ReportPanel being converted
	 */
	private ReportPanel rp = null;

	/**
	 * Duplicate of the ReportPanel being converted
	 */
	private ReportPanel duplicate;

	/**
	 * The name being given to the RM report
	 */
	private String reportName;

	/**
	 * The Designer Context being worked with
	 */
	private DesignerContext context;

	/**
	 * The Logger
	 */
	private LoggerEx log = LogUtil.getLogger("reporting.Designer.Converter");

	/**
	 * The workspace being work with
	 */
	private WindowWorkspace workspace;

	/**
	 * The replacement RM report viewer
	 */
	private ReportViewer reportViewer;

	/**
	 * The RM reports resource for the RM report
	 */
	ReportResource reportResource;

	/**
	 * Guards against converting the custom properties more than once
	 */
	boolean locked;


	/**
	 * Listener for any changes in the reportviewer, once the report parameters have finished loading convert report panel's custom properties
	 */
	private PropertyChangeListener changeListener = new PropertyChangeListener() {
		// Registered in convert() only for the viewer's "reportParamsLoaded" property, so the
		// custom-property step waits until the viewer reports its parameters loaded.
		@Override
		public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
			// Removes itself before converting, so a later reload of the parameters does not
			// repeat the step; the locked flag in convertCustomProps() guards the same thing a
			// second way.
			reportViewer.removePropertyChangeListener("reportParamsLoaded", this);
			convertCustomProps();
		}
	};

	/**
	 * @param context
	 * @param rp        - report to be converted
	 * @param workspace
	 * @param name      - name for the new report resource
	 */
	public ReportConverter(DesignerContext context, ReportPanel rp, WindowWorkspace workspace, String name) {
		this.rp = rp;
		this.context = context;
		reportName = name;
		this.workspace = workspace;
		// Cleared here so that convertCustomProps() runs its body at most once for each converter.
		locked = false;
	}

	/**
	 * Convert the passed in report panel's template to a new RM report resource and add a report viewer for it
	 *
	 * @return Success of the convert operation
	 */
	public boolean convert() {

		//Essentially duplicate grid panel here
		Container parent = rp.getParent();

		// Snapshot of the siblings before duplicating; comparing it with the set taken afterwards
		// is how the copy made by the duplicate action is found.
		Set<Component> originalSet = new HashSet<Component>(Arrays.asList(parent.getComponents()));

		// Selecting only the original panel makes the duplicate action copy that component; the
		// copy is what convertCustomProps() later reads values and binding adapters from.
		workspace.setSelectedItems(new JComponent[]{rp});
		workspace.getEditActionHandler().doDuplicateSelection();

		Set<Component> setWithDuplicate = new HashSet<Component>(Arrays.asList(parent.getComponents()));
		// The set difference leaves only components added by the duplicate action, e.g. {label,
		// rp} before and {label, rp, rp2} after gives {rp2}.
		setWithDuplicate.removeAll(originalSet);

		// Fails unless exactly one new component appeared and it is a ReportPanel; duplicate stays
		// null in that case.
		if (!(setWithDuplicate.size() == 1 && setWithDuplicate.iterator().next() instanceof ReportPanel)) {
			log.warn("Unable to duplicate original report component");
			return false;
		} else {
			duplicate = (ReportPanel) setWithDuplicate.iterator().next();
		}

		// The old-format template is the input for the whole XML conversion below.
		RMDocument rm9Template = rp.getTemplate();
		try {
			// Parameters are typed from the original panel's data set before the template is
			// converted.
			reportResource = getResourceSkeleton();
			// A fresh viewer is made here, but it is only added to the window after the resource
			// has been stored.
			reportViewer = new ReportViewer();

			com.garvozo.rm.shape.RMDocument rm14Document = convertToRM14Document(rm9Template);

			reportResource.setTemplate(new PageTemplate(rm14Document));
			// May change reportName to the name the project actually gave the new resource.
			addNewResource(reportResource);
			// Deferred to the event thread; reportName is read when this runs, after
			// addNewResource() has already updated it to the created resource's name.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					reportViewer.setSuggestedFilename(rp.getSuggestedFilename());
					reportViewer.setReportPath(reportName);
				}
			});
			//set properties
			Rectangle bounds = rp.getBounds();
			// Offsets the viewer 20 pixels right and down from the panel with the same size, e.g.
			// a panel at (100, 50) gives a viewer at (120, 70), so both stay visible.
			Point xy = bounds.getLocation();
			xy.translate(20, 20);
			bounds.setLocation(xy);
			reportViewer.setBounds(bounds);
			//add RM viewer to view
			workspace.add((VisionContainer) rp.getParent(), reportViewer);
			//set listener to do the rest of conversion, including removing the duplicate
			reportViewer.addPropertyChangeListener("reportParamsLoaded", changeListener);

		} catch (Exception e){
			// A failure after the duplicate was made undoes it: its binding adapters are dropped,
			// it is removed from its parent, and the original is selected again.
			log.warn("Failed to convert report", e);
			if (duplicate != null){
				InteractionController controller = IgnitionSwingUtilities.getAncestorOfClass(
						BindingRoot.class, duplicate).getInteractionController();
				controller.removeAllAdaptersForTarget(duplicate);
				duplicate.getParent().remove(duplicate);
				workspace.setSelectedItems(new JComponent[]{rp});
			}
			return false;
		}
		// True only means the resource and the viewer were created; moving values and bindings
		// happens later, when the listener fires.
		return true;
	}

	/**
	 * Builds an empty report resource whose parameter list mirrors the original panel's data set
	 * keys, each typed from its current value; with no data source or an empty map the list is
	 * empty.
	 */
	private ReportResource getResourceSkeleton(){
		ReportResource aReportResource = new ReportResource();
		//Import old parameters, picking each parameter type from its current value
		DataSetDataSource dataSource = rp.getDatasource();
		List<ReportParameter> parameterList = new LinkedList<ReportParameter>();

		if( dataSource != null ) {
			Map dataMap = dataSource.getDataset();
			if( !dataMap.isEmpty() ) {
				for( Iterator<Map.Entry<String, Object>> entries = dataMap.entrySet().iterator(); entries.hasNext(); ) {
					Map.Entry<String, Object> entry = entries.next();
					ReportParameter parameter = new ReportParameter();
					parameter.setName(entry.getKey());
					Object value = entry.getValue();
					// The order of the checks matters: lists and data sets map to Dataset, and the
					// whole-number boxes map to Long before the general Number test. So 5
					// (Integer) becomes Long, while 2.5 (Double) or a Float becomes Double; null
					// and any other value fall back to String.
					if( value instanceof java.util.List<?> || value instanceof com.garvozo.ignition.common.Dataset ) {
						parameter.setType(Dataset.class);
					} else if( value instanceof Integer || value instanceof Long || value instanceof Short ) {
						parameter.setType(Long.class);
					} else if( value instanceof Date ) {
						parameter.setType(Date.class);
					} else if( value instanceof Number ) {
						parameter.setType(Double.class);
					} else if( value instanceof Boolean ) {
						parameter.setType(Boolean.class);
					} else {
						parameter.setType(String.class);
					}
					parameterList.add(parameter);
				}


			}
		}

		// Sets the resource's parameters to the new list, even when it is empty.
		aReportResource.getDataConfig().setParameters(parameterList);
		return aReportResource;
	}

	/**
	 * Round-trips the template through XML: the old model writes itself out, the DOM is rewritten
	 * node by node, and the new model reads the result back into a document of the old template's
	 * width and height.
	 */
	private com.garvozo.rm.shape.RMDocument convertToRM14Document(RMDocument rm9Template) throws IOException, SAXException, ParserConfigurationException, TransformerException {
		String xmlString = rm9Template.toXML(new RXArchiver()).toString();

		Document document = loadXMLFromString(xmlString);

		//Update the xml nodes as necessary
		updateAllImageNodes(document);

		// Each pass edits the same DOM in place; their return values are not used.
		updateAllBarcodeNodes(document);
		updateAllGraphNodes(document);
		updateAllLineChartNodes(document);
		updateAllFills(document);
		RXElement element = convertXMLtoRXElement(document);

		// Width and height come from the old template; the element read next fills in the rest.
		com.garvozo.rm.shape.RMDocument rm14Document = new com.garvozo.rm.shape.RMDocument(rm9Template.getWidth(), rm9Template.getHeight());

		rm14Document.fromXML(new RMArchiver(), element);
		return rm14Document;
	}

	/**
	 * Update any "image-shape" nodes
	 *
	 * @param document - Core xml dom document
	 * @return xml document with updated basic shapes
	 */
	private Document updateAllImageNodes(Document document) {
		// updateImageNode() returns the same node it was given, so the live list keeps its length
		// and order while the index loop runs.
		NodeList imageElements = document.getElementsByTagName("image-shape");
		for (int i = 0; i < imageElements.getLength(); i++) {
			Node oldImageElement = imageElements.item(i);
			Node parent = oldImageElement.getParentNode();
			Node newImageElement = updateImageNode(oldImageElement, document);
			parent.replaceChild(newImageElement, oldImageElement);
		}
		return document;
	}

	/**
	 * Update any "pmi_barcode" nodes
	 *
	 * @param document - Core xml dom document
	 * @return xml document with updated Barcodes
	 */
	private Document updateAllBarcodeNodes(Document document) {
		// The list is live: each pass renames the first match to "ignition-barcode", which drops
		// it from this list. So item(0) is always the next unconverted barcode, and the loop ends
		// when none are left.
		NodeList barcodeElements = document.getElementsByTagName("pmi_barcode");
		while (barcodeElements.getLength() > 0) {
			Node oldChild = barcodeElements.item(0);
			Node parent = oldChild.getParentNode();
			Node newChild = updateBarcodeNode(oldChild, document);
			parent.replaceChild(newChild, oldChild);
		}
		return document;
	}

	/**
	 * Update any "graph" nodes
	 *
	 * @param document - Core xml dom document
	 * @return xml document with updated graphs/charts
	 */
	private Document updateAllGraphNodes(Document document) {
		// Same live-list pattern: each graph is renamed to a pie or bar chart element, so it
		// leaves the list and item(0) moves on to the next one.
		NodeList graphElements = document.getElementsByTagName("graph");
		while (graphElements.getLength() > 0) {
			Node oldChild = graphElements.item(0);
			Node parent = oldChild.getParentNode();
			Node newChild = updateGraphNode(oldChild, document);
			parent.replaceChild(newChild, oldChild);
		}
		return document;
	}

	/**
	 * Update any "pmi_linegraph" nodes
	 *
	 * @param document - Core xml dom document
	 * @return xml document with updated line charts
	 */
	private Document updateAllLineChartNodes(Document document) {
		// Same live-list pattern: each line graph is renamed to a time-series or XY chart element,
		// so the loop ends once all are renamed.
		NodeList linechartElements = document.getElementsByTagName("pmi_linegraph");
		while (linechartElements.getLength() > 0) {
			Node oldChild = linechartElements.item(0);
			Node parent = oldChild.getParentNode();
			Node newChild = updateLineChartNode(oldChild, document);
			parent.replaceChild(newChild, oldChild);
		}
		return document;
	}

	/**
	 * Mark the parent of any "fill" node as using a fill
	 *
	 * @param document - Core xml dom document
	 * @return xml document with updated basic shapes
	 */
	private Document updateAllFills(Document document) {
		// Every element with a fill child gets useFill="true"; a parent with several fill children
		// simply has the attribute set again.
		NodeList fills = document.getElementsByTagName("fill");
		for (int i = 0; i < fills.getLength(); i++) {
			Node fillParent = fills.item(i).getParentNode();
			if (null != fillParent) {
				NamedNodeMap attributes = fillParent.getAttributes();
				Attr attr = document.createAttribute("useFill");
				attr.setValue("true");
				attributes.setNamedItem(attr);
			}
		}
		return document;
	}

	/**
	 * Convert a modified xml document to a RM archiver element
	 *
	 * @param document - Core xml dom document
	 * @return RXElement
	 */
	private RXElement convertXMLtoRXElement(Document document) throws TransformerException, IOException, SAXException {
		// The DOM is serialized without an XML declaration and with every CR and LF removed, so
		// the archive parser gets one line; line breaks inside text content are lost as well. The
		// bytes are encoded as UTF-8 for the parser.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
		RXElementParser parser = new RXElementParser();
		return parser.parse(output.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Update Image Node
	 *
	 * @param imageNode - Current node being parsed
	 * @param document  - The overall document being parsed
	 * @return Updated imageNode
	 */
	private Node updateImageNode(Node imageNode, Document document) {
		// Copies each fill child's resource attribute up onto the image element. Children are
		// scanned from last to first, so with several fill children the first one's value wins. A
		// fill with no resource still adds a resource attribute, with no value set.
		NodeList childNodes = imageNode.getChildNodes();
		NamedNodeMap attributes = imageNode.getAttributes();
		for (int i = (childNodes.getLength() - 1); i >= 0; i--) {
			Node aChild = childNodes.item(i);
			if ("fill".equals(aChild.getNodeName())) {
				NamedNodeMap fillAttributes = aChild.getAttributes();
				Node resourceAttribute = fillAttributes.getNamedItem("resource");
				Attr attr = document.createAttribute("resource");
				if (attr != null) {
					if (resourceAttribute != null) attr.setValue(resourceAttribute.getNodeValue());
					attributes.setNamedItem(attr);
				}
			}
		}
		return imageNode;
	}

	/**
	 * Update Barcode Node
	 *
	 * @param barcodeNode - Current barcode node being parsed
	 * @param document    - The overall document being parsed
	 * @return Updated barcodeNode
	 */
	private Node updateBarcodeNode(Node barcodeNode, Document document) {
		// Renamed first; the rest of the method edits the same node, which keeps its children and
		// old attributes alongside the new ones.
		document.renameNode(barcodeNode, null, "ignition-barcode");
		NodeList childNodes = barcodeNode.getChildNodes();
		String barcodeString = null;
		String barcodeType = null;
		String barcodeWidth = null;
		String barcodeHeight = null;
		// Text is shown unless the node says otherwise, and a showText attribute is always written
		// back.
		boolean showText = true;

		NamedNodeMap attributes = barcodeNode.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if ("barcodeType".equals(attributes.item(i).getNodeName())) {
				// Old numeric codes map onto the barcode library's formats, with several codes
				// sharing one format, e.g. 5 or 6 gives CODABAR and 10 gives EAN_13. A non-numeric
				// value throws NumberFormatException, which reaches the catch in convert() and
				// fails the conversion.
				Integer barcodeInt = Integer.parseInt(attributes.item(i).getTextContent());

				switch (barcodeInt) {
					case 0:
					case 1:
						barcodeType = BarcodeFormat.CODE_39.toString();
						break;
					case 2:
					case 3:
						log.warnf("Extended Code 39 barcodes not supported in new reporting system.");
						barcodeType = BarcodeFormat.CODE_39.toString();
						break;
					case 4:
						barcodeType = BarcodeFormat.CODE_128.toString();
						break;
					case 5:
					case 6:
						barcodeType = BarcodeFormat.CODABAR.toString();
						break;
					case 7:
					case 8:
						barcodeType = BarcodeFormat.ITF.toString();
						break;
					case 9:
						barcodeType = BarcodeFormat.CODE_39.toString();
						break;
					case 10:
						barcodeType = BarcodeFormat.EAN_13.toString();
						break;
					case 11:
						barcodeType = BarcodeFormat.EAN_8.toString();
						break;
					// An unknown code leaves barcodeType null, so no barcodeFormat attribute is
					// written below.
					default:
						log.warnf("Unknown barcode type.");
				}
			} else if ("showText".equals(attributes.item(i).getNodeName())) {
				showText = Boolean.parseBoolean(attributes.item(i).getTextContent());
			} else if ("barcodeWidth".equals(attributes.item(i).getNodeName())) {
				barcodeWidth = attributes.item(i).getTextContent();
			} else if ("barcodeHeight".equals(attributes.item(i).getNodeName())) {
				barcodeHeight = attributes.item(i).getTextContent();
			}
		}

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node aChild = childNodes.item(i);
			// If there are several string children, the last one wins. A value wrapped in @
			// markers, e.g. "@PartNo@", is stored as "PartNo".
			if ("string".equalsIgnoreCase(aChild.getNodeName())) {
				barcodeString = aChild.getTextContent();
				if (StringUtils.isNotBlank(barcodeString) && barcodeString.startsWith("@") && barcodeString.endsWith("@")) {
					//Strip the surrounding "@" characters
					barcodeString = barcodeString.substring(1, barcodeString.length() - 1);
				}
			}
		}


		NamedNodeMap nodemap = barcodeNode.getAttributes();
		// Each new attribute is added only when its source value is non-blank, so missing or blank
		// inputs leave it absent.
		if (StringUtils.isNotBlank(barcodeString)) {
			Attr attr = document.createAttribute("codeString");
			attr.setValue(barcodeString);
			nodemap.setNamedItem(attr);
		}
		if (StringUtils.isNotBlank(barcodeType)) {
			Attr attr = document.createAttribute("barcodeFormat");
			attr.setValue(barcodeType);
			nodemap.setNamedItem(attr);
		}
		if (StringUtils.isNotBlank(barcodeWidth)) {
			Attr attr = document.createAttribute("renderedWidth");
			attr.setValue(barcodeWidth);
			nodemap.setNamedItem(attr);
		}
		if (StringUtils.isNotBlank(barcodeHeight)) {
			Attr attr = document.createAttribute("renderedHeight");
			attr.setValue(barcodeHeight);
			nodemap.setNamedItem(attr);
		}
		Attr showTextAttr = document.createAttribute("showText");
		showTextAttr.setValue(String.valueOf(showText ? Boolean.TRUE : Boolean.FALSE));
		nodemap.setNamedItem(showTextAttr);

		return barcodeNode;
	}

	/**
	 * Update Graph Node
	 *
	 * @param graphNode - Current graphNode parsed
	 * @param document  - The overall document being parsed
	 * @return Updated graph node
	 */
	private Node updateGraphNode(Node graphNode, Document document) {
		// Copies the data key, appends the chart's colors as color child elements, then hands the
		// node to the pie or bar rewrite depending on its type.
		NamedNodeMap nodemap = graphNode.getAttributes();

		Node dataKey = nodemap.getNamedItem("list-key");

		if (dataKey != null) {
			Attr attr = document.createAttribute("datakey");
			attr.setValue(dataKey.getTextContent());
			nodemap.setNamedItem(attr);
		}

		// Starts from the default palette and overlays the space-separated colors attribute by
		// position. E.g. with a three-entry default list, "red blue" gives [red, blue, third
		// default], while five colors would replace all three and append two.
		java.util.List<String> colorCodes = new ArrayList<String>(Arrays.asList(AbstractJ2DShape.DEFAULT_COLORS));

		//Fill colors in correct order, adding to end or replacing defaults
		Node colorKey = nodemap.getNamedItem("colors");
		if (colorKey != null) {
			String[] colorCodeArray = colorKey.getTextContent().split(" ");
			for (int i = 0; i < colorCodeArray.length; i++) {
				if (i >= colorCodes.size()) {
					colorCodes.add(colorCodeArray[i]);
				} else {
					colorCodes.set(i, colorCodeArray[i]);
				}
			}
		}

		//Add all color codes to old node before transforming chart type
		for (String colorCode : colorCodes) {
			// Blank entries, such as those split from doubled spaces, are skipped.
			if (StringUtils.isNotBlank(colorCode)) {
				Element colorElement = document.createElement("color");
				colorElement.setTextContent(colorCode);
				graphNode.appendChild(colorElement);
			}
		}

		Node chartType = graphNode.getAttributes().getNamedItem("type");

		// Only type "pie", in any case, becomes a pie chart; a missing or different type becomes a
		// bar chart.
		if (null != chartType && chartType.getTextContent().equalsIgnoreCase("pie")) {
			return updatePieChartNode(graphNode, document);
		} else {
			return updateBarChartNode(graphNode, document);
		}
	}

	/**
	 * Walks graph-legend and graph-barlabel children down to their text nodes. The legend's string
	 * gives the label key and its font gives the legend font. The bar label's font gives the label
	 * font and, when an axis attribute name is passed, the axis font too. A missing font name or
	 * size defaults to Dialog or 12, always written as plain, e.g. name Arial and size 10 give
	 * "font(Arial,plain,10)".
	 */
	private Node updateLegendLabel(Node graphNode, Document document, String labelFontAttributeName, String legendFontAttributeName, String axisFontAttributeName) {
		String defaultLabelKey = null;
		NamedNodeMap nodemap = graphNode.getAttributes();
		NodeList childNodes = graphNode.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node aChild = childNodes.item(i);
			String childNodeName = aChild.getNodeName();
			boolean isGraphLegend;
			// The assignment inside the condition records which kind of child this is, for the
			// string and font checks below.
			if ((isGraphLegend = "graph-legend".equalsIgnoreCase(childNodeName)) || "graph-barlabel".equalsIgnoreCase(childNodeName)) {
				NodeList legendNodes = aChild.getChildNodes();
				for (int j = 0; j < legendNodes.getLength(); j++) {
					Node legendChild = legendNodes.item(j);
					if ("text".equalsIgnoreCase(legendChild.getNodeName())) {
						NodeList textElements = legendChild.getChildNodes();
						for (int k = 0; k < textElements.getLength(); k++) {
							Node textChild = textElements.item(k);

							if (isGraphLegend && "string".equalsIgnoreCase(textChild.getNodeName())) {
								// Every @ is removed, not only the outer ones, so "@Series@"
								// becomes "Series".
								defaultLabelKey = textChild.getTextContent().replaceAll("@", "");
							}

							if ("font".equalsIgnoreCase(textChild.getNodeName())) {
								String attributeName = isGraphLegend ? legendFontAttributeName : labelFontAttributeName;
								NamedNodeMap attrMap = textChild.getAttributes();
								Attr attr = document.createAttribute(attributeName);
								Node fontName = attrMap.getNamedItem("name");
								Node fontSize = attrMap.getNamedItem("size");
								String fontNameStr = fontName != null ? fontName.getTextContent() : "Dialog";
								String fontSizeStr = fontSize != null ? fontSize.getTextContent() : "12";
								attr.setValue("font(" + fontNameStr + ",plain," + fontSizeStr + ")");
								nodemap.setNamedItem(attr);
								if (!isGraphLegend && (StringUtils.isNotBlank(axisFontAttributeName))) {
									Attr axisAttr = document.createAttribute(axisFontAttributeName);
									axisAttr.setValue("font(" + fontNameStr + ",plain," + fontSizeStr + ")");
									nodemap.setNamedItem(axisAttr);
								}
							}
						}
					}
				}
			}
		}
		//Default to the key "Label" when the legend gives none
		if (StringUtils.isBlank(defaultLabelKey)) defaultLabelKey = "Label";
		// labelkey is always set, even when no legend string was found.
		Attr attr = document.createAttribute("labelkey");
		attr.setValue(defaultLabelKey);
		nodemap.setNamedItem(attr);
		return graphNode;
	}

	/**
	 * Update Bar Chart Node
	 *
	 * @param graphNode - Current update barChartNode parsed
	 * @param document  - The overall document being parsed
	 * @return Updated barChartNode
	 */
	private Node updateBarChartNode(Node graphNode, Document document) {
		// Bar charts use camel-case font attribute names and also copy the bar label font to
		// axisFont.
		document.renameNode(graphNode, null, "ignition-rm-bar-chart");

		NamedNodeMap nodemap = graphNode.getAttributes();

		//Copy the legend and label fonts and the label key
		graphNode = updateLegendLabel(graphNode, document, "labelFont", "legendFont", "axisFont");

		// render3d is added only when draw-3d is "true"; any other value leaves it absent.
		Node chartStyle = nodemap.getNamedItem("draw-3d");
		if (null != chartStyle && chartStyle.getTextContent().equalsIgnoreCase("true")) {
			Attr attr = document.createAttribute("render3d");
			attr.setValue("true");
			nodemap.setNamedItem(attr);
		}
		return graphNode;
	}

	/**
	 * Update Pie Chart Node
	 *
	 * @param graphNode - Current pieChartGraphNode parsed
	 * @param document  - The overall document being parsed
	 * @return Updated pieChartNode
	 */
	private Node updatePieChartNode(Node graphNode, Document document) {
		// Pie charts use hyphenated font attribute names and get no axis font.
		document.renameNode(graphNode, null, "ignition-pie-chart");

		NamedNodeMap nodemap = graphNode.getAttributes();

		//Copy the legend and label fonts and the label key
		graphNode = updateLegendLabel(graphNode, document, "label-font", "legend-font", null);

		Node chartStyle = nodemap.getNamedItem("draw-3d");
		int style = 0;
		// style is written only when draw-3d is present at all; without it the attribute stays
		// absent rather than being set to 0.
		if (null != chartStyle) {
			if (chartStyle.getTextContent().equalsIgnoreCase("true")) {
				style = 1;
			}

			//Style is stored as an integer: 1 for 3D, otherwise 0
			Attr attr = document.createAttribute("style");
			attr.setValue(Integer.toString(style));
			nodemap.setNamedItem(attr);
		}

		// The old keys attribute is copied as the pie's valuekey.
		Node valueKey = nodemap.getNamedItem("keys");
		if (null != valueKey) {
			Attr attr = document.createAttribute("valuekey");
			attr.setValue(valueKey.getTextContent());
			nodemap.setNamedItem(attr);
		}
		return graphNode;
	}

	/**
	 * Pen styles, written by name into each pen's style attribute; shape is used when the chart
	 * type is neither line nor area.
	 */
	private enum PenStyle {line, shape, area}

	/**
	 * Update Line Chart Node
	 *
	 * @param linechartNode - Current lineChartNode parsed
	 * @param document      - The overall document being parsed
	 * @return Updated lineChartNode
	 */
	private Node updateLineChartNode(Node linechartNode, Document document) {
		// Defaults are a time-series chart, a number pattern and shape pens; only a timeseries
		// attribute other than "true" turns it into an XY chart.
		boolean isTimeSeries = true;
		String patternString = null;
		boolean isNumberPattern = true;
		PenStyle penStyle = PenStyle.shape;

		NamedNodeMap attributes = linechartNode.getAttributes();
		Node timeSeriesAttribute = attributes.getNamedItem("timeseries");

		if (timeSeriesAttribute != null) {
			isTimeSeries = timeSeriesAttribute.getTextContent().equalsIgnoreCase("true");
		}

		document.renameNode(linechartNode, null, isTimeSeries ? "ignition-rm-timeseries-chart" : "ignition-rm-xy-chart");

		Node typeAttribute = attributes.getNamedItem("type");
		if (typeAttribute != null) {
			String chartTypeStr = typeAttribute.getTextContent();

			if ("line".equals(chartTypeStr)) {
				penStyle = PenStyle.line;
			} else if ("area".equals(chartTypeStr)) {
				penStyle = PenStyle.area;
			}
		}

		Node dataKeyAttribute = attributes.getNamedItem("list-key");
		Node keysAttribute = attributes.getNamedItem("keys");
		Node colorsAttribute = attributes.getNamedItem("colors");
		Node minMaxAttribute = attributes.getNamedItem("axis-desc");
		Node showXAxisAttribute = attributes.getNamedItem("showXAxis");
		Node xAxisLabelAttribute = attributes.getNamedItem("xAxisLabel");
		Node yAxisLabelAttribute = attributes.getNamedItem("yAxisLabel");
		NodeList childNodes = linechartNode.getChildNodes();
		Attr attrValue;

		//Copy the data key into the new datakey attribute
		if (dataKeyAttribute != null) {
			attrValue = document.createAttribute("datakey");
			attrValue.setValue(dataKeyAttribute.getTextContent());
			attributes.setNamedItem(attrValue);
		}

		/**
		 * Font and format child nodes
		 */
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node aChild = childNodes.item(i);
			String childNodeName = aChild.getNodeName();

			NamedNodeMap childAttributes = aChild.getAttributes();
			if (childAttributes != null) {
				// A font child sets the axis label font and a tick font two points smaller, e.g.
				// Arial size 12 gives "font(Arial,plain,12)" and "font(Arial,plain,10)". A
				// non-numeric size throws and fails the conversion.
				if ("font".equals(childNodeName)) {
					Node fontNameAttr = childAttributes.getNamedItem("name");
					Node fontSizeAttr = childAttributes.getNamedItem("size");

					String fontName = "Dialog";
					int fontSize = 12;

					if (fontNameAttr != null && StringUtils.isNotBlank(fontNameAttr.getTextContent())) {
						fontName = fontNameAttr.getTextContent();
					}

					if (fontSizeAttr != null && StringUtils.isNotBlank(fontSizeAttr.getTextContent())) {
						fontSize = Integer.parseInt(fontSizeAttr.getTextContent());
					}

					String axisLabelFontString = "font(" + fontName + ",plain," + fontSize + ")";
					String axisTickFontString = "font(" + fontName + ",plain," + (fontSize - 2) + ")";

					// axisLabelFont attribute
					attrValue = document.createAttribute("axisLabelFont");
					attrValue.setValue(axisLabelFontString);
					attributes.setNamedItem(attrValue);

					// axisTickFont attribute
					attrValue = document.createAttribute("axisTickFont");
					attrValue.setValue(axisTickFontString);
					attributes.setNamedItem(attrValue);
				} else if ("format".equals(childNodeName)) {
					Node patternStrAttr = childAttributes.getNamedItem("pattern");
					Node typeAttr = childAttributes.getNamedItem("type");
					if (patternStrAttr != null && StringUtils.isNotBlank(patternStrAttr.getTextContent())) {
						patternString = patternStrAttr.getTextContent();
					}
					if (typeAttr != null && StringUtils.isNotBlank(typeAttr.getTextContent())) {
						isNumberPattern = typeAttr.getTextContent().equalsIgnoreCase("number");
					}
				}
			}
		}

		/**
		 * Set domain key, pens and axes from the keys attribute
		 */

		if (keysAttribute != null && StringUtils.isNotBlank(keysAttribute.getTextContent())) {
			// keys is comma-separated: the first key becomes domainKey and each later key a pen,
			// e.g. "time,temp,flow" gives domain time and pens temp (Pen 1) and flow (Pen 2). Pens
			// and the axis are built only when there are at least two keys.
			String[] keysStrings = keysAttribute.getTextContent().split(",");
			attrValue = document.createAttribute("domainKey");
			attrValue.setValue(keysStrings[0]);// First key as the domain
			attributes.setNamedItem(attrValue);

			if (keysStrings.length > 1) {
				java.util.List<String> colorCodes = new ArrayList<String>(Arrays.asList(RMAbstractXYChart.getDefaultColorCodes()));
				if (colorsAttribute != null) {
					String[] colorCodeArray = colorsAttribute.getTextContent().split(" ");

					for (int i = 0; i < colorCodeArray.length; i++) {
						// Custom colors are inserted at the front, pushing the defaults back, so
						// pens take the custom colors in order and fall back to the defaults after
						// them.
						colorCodes.add(i, colorCodeArray[i]);
					}
				}

				Element pens = document.createElement("pens");
				for (int i = 1; i < keysStrings.length; i++) {
					Element pen = document.createElement("pen");
					NamedNodeMap penAttrs = pen.getAttributes();
					Attr penAttr = document.createAttribute("key");
					penAttr.setValue(keysStrings[i]);
					penAttrs.setNamedItem(penAttr);
					penAttr = document.createAttribute("style");
					penAttr.setValue(penStyle.toString());
					penAttrs.setNamedItem(penAttr);
					penAttr = document.createAttribute("fill");
					penAttr.setValue("true");
					penAttrs.setNamedItem(penAttr);
					penAttr = document.createAttribute("display");
					penAttr.setValue("Pen " + i);
					penAttrs.setNamedItem(penAttr);
					// Pen i uses entry i-1, and its color is set only while the list is long
					// enough.
					if (colorCodes.size() >= i) {
						penAttr = document.createAttribute("color");
						penAttr.setValue(colorCodes.get(i - 1));
						penAttrs.setNamedItem(penAttr);
					}

					pens.appendChild(pen);
				}
				linechartNode.appendChild(pens);

				// A single axis named "Default Axis" carries the y label and, when axis-desc has
				// at least two comma parts, a fixed range. E.g. "0, 100" gives LOWER_BOUND 0,
				// UPPER_BOUND 100 and AUTO_RANGE false.
				Element axes = document.createElement("axes");
				Element axis = document.createElement("axis");
				NamedNodeMap axisAttrs = axis.getAttributes();
				Attr axisAttr = document.createAttribute("NAME");
				axisAttr.setValue("Default Axis");
				axisAttrs.setNamedItem(axisAttr);
				if (yAxisLabelAttribute != null) {
					axisAttr = document.createAttribute("LABEL");
					axisAttr.setValue(yAxisLabelAttribute.getTextContent());
					axisAttrs.setNamedItem(axisAttr);
				}
				if (null != minMaxAttribute) {
					String[] minMaxArray = minMaxAttribute.getTextContent().split(",");
					if (minMaxArray.length > 1) {
						axisAttr = document.createAttribute("AUTO_RANGE");
						axisAttr.setValue("false");
						axisAttrs.setNamedItem(axisAttr);
						axisAttr = document.createAttribute("LOWER_BOUND");
						axisAttr.setValue(minMaxArray[0].trim());
						axisAttrs.setNamedItem(axisAttr);
						axisAttr = document.createAttribute("UPPER_BOUND");
						axisAttr.setValue(minMaxArray[1].trim());
						axisAttrs.setNamedItem(axisAttr);
					}
				}
				axes.appendChild(axis);
				linechartNode.appendChild(axes);
			}
		}

		if (showXAxisAttribute != null) {
			attrValue = document.createAttribute("showXAxis");
			attrValue.setValue(showXAxisAttribute.getTextContent());
			attributes.setNamedItem(attrValue);
		}

		if (xAxisLabelAttribute != null) {
			attrValue = document.createAttribute("xAxisLabel");
			attrValue.setValue(xAxisLabelAttribute.getTextContent());
			attributes.setNamedItem(attrValue);
		}

		// The pattern is kept only when it matches the chart: a date pattern as dateFormat for
		// time series, or a number pattern as numberFormat for XY charts; otherwise it is dropped.
		if (isTimeSeries) {
			if (StringUtils.isNotBlank(patternString) && !isNumberPattern) {
				attrValue = document.createAttribute("dateFormat");
				attrValue.setValue(patternString);
				attributes.setNamedItem(attrValue);
			}
		} else {
			if (StringUtils.isNotBlank(patternString) && isNumberPattern) {
				attrValue = document.createAttribute("numberFormat");
				attrValue.setValue(patternString);
				attributes.setNamedItem(attrValue);
			}
		}

		return linechartNode;
	}

	/**
	 * Failures here are logged and rethrown, so convert() cleans up and returns false. Null bytes
	 * skip resource creation.
	 */
	private void addNewResource(ReportResource reportResource) {
		// Serializes the resource and creates it at reportName. The project may pick a different
		// name, which is copied back so the viewer path set later matches the stored resource.
		try {
			byte[] bytes = createBytes(reportResource);
			if (bytes != null) {
				DesignableProject project = context.getProject();
				ResourceDescriptor descriptor = com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace.RESOURCE_DESCRIPTOR;
				Resource resource = project.createResourceSafe(new ResourcePath(descriptor.getResourceType(),
						reportName),
						b -> b.setApplicationScope(descriptor.getScope())
								.putData(bytes));
				reportName = resource.getResourceName();
			}
		} catch (Exception e) {
			log.errorf("Could not convert report %s to new format", rp.getName(), e);
			throw new IllegalStateException("Could not create report resource", e);
		}
	}

	/**
	 * Get list of bindings and convert them after done to the new custom props, then remove the old grid panel
	 */
	private void convertCustomProps() {
		// Runs once per converter, even if the listener fires again.
		if (!locked) {
			locked = true;
			InteractionController controller = IgnitionSwingUtilities.getAncestorOfClass(
					BindingRoot.class, duplicate).getInteractionController();
			// Values and bindings are read from the duplicate, not from the original, which stays
			// in the window.
			Map dataMap = duplicate.getDatasource().getDataset();
			Iterator<Map.Entry<String, Object>> entries = dataMap.entrySet().iterator();
			Map<String, BindingConfiguration> bindings = new HashMap<String, BindingConfiguration>();
			Map<String, Object> values = new HashMap<String, Object>();
			while (entries.hasNext()) {
				Map.Entry<String, Object> entry = entries.next();
				String parameterName = entry.getKey();
				Object parameterValue = entry.getValue();
				PropertyAdapter propAdapter = controller.getPropertyAdapter(duplicate, parameterName);
				// Only searchable adapters expose a binding configuration; other parameters carry
				// just their value.
				if (propAdapter instanceof SearchablePropertyAdapter) {
					BindingConfiguration bindingConfig = ((SearchablePropertyAdapter) propAdapter).getBindingConfiguration();
					bindings.put(parameterName, bindingConfig);
				}
				// Data set list wrappers are unwrapped, so the viewer gets the dataset itself.
				if (parameterValue instanceof DataSetDataSource.DataSetList) {
					parameterValue = ((DataSetDataSource.DataSetList) parameterValue).getDataset();
				}
				values.put(parameterName, parameterValue);
			}
			// The name is read before removal so that the viewer takes over the duplicate's name.
			// Adapters are removed before the component so that no binding stays pointed at it.
			String name = duplicate.getName();
			controller.removeAllAdaptersForTarget(duplicate);
			duplicate.getParent().remove(duplicate);
			reportViewer.setName(name);
			reportViewer.getParent().repaint();
			// Applied in a later event-thread pass: all values are set in bulk first, then each
			// binding is configured. A failure on one binding is only logged, so the rest still
			// apply.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					reportViewer.bulkSetValues(values);
					for (Map.Entry<String, BindingConfiguration> entry : bindings.entrySet()) {
						try {
							workspace.getVisionDesigner().configureBinding(reportViewer, entry.getKey(), entry.getValue());
						} catch (Exception e) {
							log.warnf("Error in converting binding for custom prop %s", entry.getKey(), e);
						}
					}
				}
			});
		}
	}

	/**
	 * Serializes the resource with the designer's XML serializer into the bytes stored as the
	 * resource data.
	 */
	protected byte[] createBytes(ReportResource reportResource) throws Exception {
		XMLSerializer serializer = context.createSerializer();
		serializer.addObject(reportResource);
		return serializer.serializeBinary(true);
	}

	/**
	 * Parses an XML string into a DOM with external general and parameter entities turned off;
	 * parse errors are thrown as SAXException.
	 */
	public static Document loadXMLFromString(String xml) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}
}
