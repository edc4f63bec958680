/*
 * Adds two popup-menu actions: one copies a report's document to the system clipboard as XML, and
 * the other replaces the document with XML taken from the clipboard. The report comes from the
 * selected editor when there is one; otherwise it is deserialized from the stored resource.
 * handleOnEditorSelected and handleOnEditorUnselected keep track of the editor. A paste made while
 * no editor is set is held and handed to the next editor that is selected.
 */
package com.garvozo.reporting.designer.workspace.nav;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.base.RMUtils;
import com.garvozo.rm.shape.RMDocument;

import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;

class XmlClipboardHandler {
    private final static LoggerEx logger = LoggerEx.newBuilder().build(XmlClipboardHandler.class);

    private final Resource resource;
    private final DesignerContext designerContext;
    /**
     * Null while no editor is selected, and then getReportResource deserializes the stored
     * resource instead.
     */
    private ReportingResourceEditor editor;
    /**
     * Set by a paste made without an editor; the next handleOnEditorSelected uses it and clears
     * it.
     */
    private ReportResource pendingReportResource;

    public XmlClipboardHandler(DesignerContext designerContext, Resource resource) {
        this.designerContext = designerContext;
        this.resource = resource;
    }

    private final Action copyXmlToClipboard = new BaseAction(
            "reporting.Menu.CopyXML", VectorIcons.get("copy")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ReportResource resource = getReportResource();
            // Null means deserialization failed, and that failure has already been logged.
            if (resource == null) {
                return;
            }

            PageTemplate template = resource.getTemplate();
            String serializedRMDocument = template.getSerializedRMDocument();
            if (StringUtils.isEmpty(serializedRMDocument)) {
                return;
            }

            // The template keeps the document as Base64 text; the decoded bytes are turned into
            // XML text by getXml.
            byte[] bytes = Base64.decode(serializedRMDocument);
            try {
                String xml = getXml(bytes);
                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(xml));
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    };

    private final Action setXmlFromClipboard = new BaseAction(
            "reporting.Menu.PasteXML", VectorIcons.get("paste")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String xml = ClipboardUtil.doPasteTransferableFromClipboard();
            if (xml == null) {
                return;
            }

            ReportResource resource = getReportResource();
            if (resource == null) {
                return;
            }

            // The parsed clipboard text is cast to a document, so other XML fails here with a
            // class cast error.
            RMDocument doc = (RMDocument) new RMArchiver().readObject(xml);

            // if no editor is active, keep the report resource pending and assign it once an editor is selected
            resource.setTemplate(new PageTemplate(doc));
            // Without an editor, the template is set on a freshly deserialized copy, which only
            // takes effect once an editor receives it.
            if (editor != null) {
                editor.setReportResource(resource);
            } else {
                pendingReportResource = resource;
            }
        }
    };

    public void addMenuItems(JPopupMenu menu) {
        menu.add(copyXmlToClipboard);
        menu.add(setXmlFromClipboard);
    }

    private ReportResource getReportResource() {
        try {
            // A deserialization failure is logged and turned into null, so both actions simply
            // stop.
            return editor != null ? editor.getCurrentReportResource() : deserialize(designerContext, resource, logger);
        } catch (SerializationException ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    public void handleOnEditorSelected(ReportingResourceEditor editor){
        this.editor = editor;

        // if we have a pending report resource, set it in the editor
        if (this.pendingReportResource != null) {
            // The held resource is given to one editor only and is then dropped.
            editor.setReportResource(this.pendingReportResource);
            this.pendingReportResource = null;
        }
    }

    public void handleOnEditorUnselected(){
        this.editor = null;
    }

    /**
     * Reads the document bytes through {@link RMUtils#getInputStream} and returns them as a UTF-8 string.
     */
    static String getXml(byte[] bytes) throws IOException {
        // A null stream raises IllegalArgumentException, which is not an IOException, so the catch
        // in the copy action does not handle it.
        try (InputStream is = RMUtils.getInputStream(bytes)) {
            if (is == null) {
                throw new IllegalArgumentException("Unable to get InputStream from bytes");
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the deserialized {@link ReportResource} from given resource.
     *
     * @param context the current designer context
     * @param resource the resource to deserialize
     * @param logger logger to handle deserialization warnings
     * @return the deserialized report resource
     * @throws SerializationException if deserialization fails or no objects are found
     */
    static ReportResource deserialize(DesignerContext context, Resource resource, LoggerEx logger) throws SerializationException {
        // A resource without data makes orElseThrow throw NoSuchElementException, which is not a
        // SerializationException.
        byte[] bytes = resource.getData().orElseThrow().getBytes();
        XMLDeserializer deserializer = context.createDeserializer();

        // use deserialization context to retrieve the report deserialized resource
        DeserializationContext deserializationContext = deserializer.deserialize(bytes);
        // Warnings are only logged; the call fails only when there are no root objects.
        final List<SerializationException> warnings = deserializationContext.getWarnings();
        for (SerializationException warning : warnings) {
            logger.warn("Deserialization warning. ", warning);
        }

        if (deserializationContext.getRootObjects().isEmpty()) {
            throw new SerializationException("No objects found.");
        }

        // Only the first root object is used, and it is cast to a report resource.
        return (ReportResource) deserializationContext.getRootObjects().get(0);
    }
}
