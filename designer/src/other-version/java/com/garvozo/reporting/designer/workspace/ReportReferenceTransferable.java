/*
 * Serializable wrapper that carries a report's ProjectResourceId through data transfer. FLAVOR is
 * built by LocalObjectTransferable for this class, so a drop target can test for it and then read
 * getResourceId.
 */
package com.garvozo.reporting.designer.workspace;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

public class ReportReferenceTransferable implements Serializable {
    public static final DataFlavor FLAVOR = LocalObjectTransferable.flavorForClass(ReportReferenceTransferable.class);

    private final ProjectResourceId resourceId;

    public ReportReferenceTransferable(ProjectResourceId resourceId) {
        this.resourceId = resourceId;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }
}
