/*
 * Starts the designer on an empty project and checks what the reporting hook registered: a
 * reporting workspace, nine data sources and query types together, and eighteen shapes across all
 * shape categories. The designer is always stopped in finally.
 */
package com.garvozo.reporting.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.designer.DesignerMain;
import com.garvozo.ignition.designer.HostDesignerContext;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.DesignerShapeRegistry;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.nio.file.Path;
import java.util.stream.StreamSupport;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignerStartTest {

    @Test
    void hookRegistersTheWorkspaceFactoriesAndShapes(@TempDir Path dir) throws Exception {
        DesignerMain designer = TestDesigner.start(dir);
        try {
            // Invoking an empty runnable and waiting returns only after the events queued before
            // it have run, so registrations made on the event thread are visible.
            SwingUtilities.invokeAndWait(() -> { });
            HostDesignerContext context = (HostDesignerContext) designer.getContext();
            assertTrue(context.getWorkspaces().stream().anyMatch(w -> w instanceof ReportingResourceWorkspace));

            DesignerDataSourceRegistry sources = DesignerDataSourceRegistry.get(context);
            assertEquals(9, StreamSupport.stream(sources.getDataSources().spliterator(), false).count()
                + StreamSupport.stream(sources.getQueryTypes().spliterator(), false).count());

            DesignerShapeRegistry shapes = DesignerShapeRegistry.get(context);
            assertEquals(18, shapes.getCategories().stream().mapToInt(c -> shapes.getShapes(c).size()).sum());
        } finally {
            designer.stop();
        }
    }
}
