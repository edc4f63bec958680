package com.garvozo.reporting.common.resource;

import com.garvozo.ignition.common.Base64;
import com.garvozo.rm.archiver.RMArchiver;
import com.garvozo.rm.shape.RMDocument;

import java.io.Serializable;

/**
 * A report's page design, stored as the engine's archive of the document (Base64 text), so every call of
 * {@link #getTemplate()} gives a fresh document that generating a report may change freely.
 */
public class PageTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serializedRMDocument;

    public PageTemplate() {
    }

    public PageTemplate(RMDocument document) {
        this.serializedRMDocument = Base64.encodeBytes(new RMArchiver().writeObject(document));
    }

    /** A new document read from the stored archive, or null if none is stored. */
    public RMDocument getTemplate() {
        if (serializedRMDocument == null) {
            return null;
        }
        return (RMDocument) new RMArchiver().readObject(Base64.decode(serializedRMDocument));
    }

    public String getSerializedRMDocument() {
        return serializedRMDocument;
    }

    public void setSerializedRMDocument(String serializedRMDocument) {
        this.serializedRMDocument = serializedRMDocument;
    }
}
