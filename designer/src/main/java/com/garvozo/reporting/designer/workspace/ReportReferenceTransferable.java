/*
 * Serializable carrier for a report's ResourceId. FLAVOR is the DataFlavor that
 * LocalObjectTransferable builds for this class, so transfers can recognise this type of object.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

public class ReportReferenceTransferable implements Serializable {
    public static final DataFlavor FLAVOR = LocalObjectTransferable.flavorForClass(ReportReferenceTransferable.class);

    private final ResourceId resourceId;

    public ReportReferenceTransferable(ResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public ResourceId getResourceId() {
        return resourceId;
    }
}
