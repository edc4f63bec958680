/*
 * Keeps the sample data that a report editor shows in step with the report's data configuration.
 * The update and forceUpdate methods queue a single check through EDTUtil.coalescingInvokeLater.
 * That check either reuses the cached SampleDataSchema or starts a SwingWorker that fetches the
 * data over the reporting RPC. The worker publishes its result only while it is still the current
 * loader, and each change of loading state or data is announced through fireStateChanged.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.reporting.client.NamedQueryUtils;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

/**
 * Maintains sample data for reports, tracking if the underlying ReportResource for an editor has changed,
 * and updating the sample data.
 */
public class SampleData extends AbstractChangeable {
    
    private static final LoggerEx log = LoggerEx.newBuilder().build("reporting.Data.SampleData");
    
    private final ReportingResourceWorkspace workspace;
    private final ResourcePath resourceId;
    private final ReportResource report;
    /**
     * Errors from the last completed load. Each load replaces the list rather than appending to
     * it, and a failed fetch leaves it empty.
     */
    private List<String> reportExecErrors = new ArrayList<>();
    
    /**
     * The configuration that produced loadedSampleData. It is left null after a failure or when
     * extra configs were used, so the cache check in updateCondenser cannot match.
     */
    private ReportDataConfiguration loadedSampleConfiguration = null;
    private SampleDataSchema loadedSampleData = null;
    /**
     * The worker whose result will be accepted. It is non-null exactly while a load is pending,
     * and it is replaced when a different configuration starts another load.
     */
    private SampleDataLoader loader = null;
    
    public SampleData(ReportingResourceWorkspace workspace,
                      ResourcePath resourceId,
                      ReportResource report) {
        this.workspace = workspace;
        this.resourceId = resourceId;
        this.report = report;
        
    }
    
    public List<String> getErrors() {
        return reportExecErrors;
    }
    
    public boolean isLoading() {
        return loader != null;
    }
    
    public SampleDataSchema getLoadedSampleData() {
        return loadedSampleData;
    }
    
    /**
     * Schedules an update of the sample data.
     */
    public void update() {
        EDTUtil.coalescingInvokeLater(updateCondenser);
    }
    
    /**
     * Discards the loaded sample data and schedules a reload.
     */
    public void forceUpdate() {
        // Clearing the data defeats the cache branch. A loader that is already running for an
        // equal configuration is still left to finish rather than being restarted.
        loadedSampleData = null;
        EDTUtil.coalescingInvokeLater(updateCondenser);
    }
    
    private Runnable updateCondenser = new Runnable() {
        public void run() {
            ReportDataConfiguration newConfig = report.getDataConfig();
            
            // Cached data is reused only while the configuration is unchanged. The configuration
            // is kept only when no extra configs were loaded, so otherwise every update reloads.
            if (loadedSampleData != null &&
                Objects.equal(loadedSampleConfiguration, newConfig)) {
                
                fireStateChanged();
            }
            else if (loader == null || !Objects.equal(loader.dataConfig, newConfig)) {
                // Reached when nothing usable is cached. A new load starts unless one for an equal
                // configuration is already pending. A load for a different configuration replaces
                // the pending one, and done then discards the older result.
                new SampleDataLoader(newConfig).execute();
            }
        }
    };
    
    /**
     * Loads the sample data for the report.
     */
    private class SampleDataLoader extends SwingWorker<ReportExecutionData, Void> {
        
        final String projectName;
        final String reportPath;
        final ReportDataConfiguration dataConfig;
        Map<String, Object> extraConfigs;
        
        public SampleDataLoader(ReportDataConfiguration newConfig) {
            this.dataConfig = newConfig;
            
            // The project name and report path are captured here, so the background step works
            // only from these stored values.
            ResourceCollection project = workspace.getContext().getProject();
            
            projectName = project.getName();
            reportPath = ResourceUtil.subPath(project.getResource(resourceId).orElse(null));
            
            // Registering before firing lets listeners see isLoading as true, and it makes any
            // earlier loader stale.
            loader = this;
            fireStateChanged();
        }
        
        
        @Override
        protected ReportExecutionData doInBackground() throws Exception {
            ReportRpc rpc = ModuleRPCFactory.create("com.garvozo.reporting", ReportRpc.class);
            extraConfigs = NamedQueryUtils.getExtraConfigs(workspace.getContext(), dataConfig.getDatasources());
            ReportExecutionData data = rpc.getReportData(projectName, reportPath, dataConfig, null, extraConfigs, true);
            // A null reply becomes an empty result, so done can read its data and errors without a
            // null check.
            return data == null ? new ReportExecutionData() : data;
        }
        
        
        @Override
        protected void done() {
            // done runs on the event thread. A loader superseded by a newer one drops its result
            // here and leaves the newer loader in place.
            if (loader == this) {
                
                Map<String, Object> sampleDataMap;
                List<String> errors;
                try {
                    ReportExecutionData reportExecutionData = get();
                    sampleDataMap = reportExecutionData.getData();
                    errors = reportExecutionData.getErrors();
                    loadedSampleConfiguration = dataConfig;
                }
                catch (Exception e) {
                    // A failed fetch shows an error dialog but still ends the load with an empty
                    // schema, so the editor is not left in the loading state.
                    ErrorUtil.showError("Error getting sample data.", e);
                    sampleDataMap = new HashMap<>();
                    errors = Collections.emptyList();
                    loadedSampleConfiguration = null;
                }
                
                // only keep the configuration for reuse when no extra configs were loaded
                if (extraConfigs != null && !extraConfigs.isEmpty()) {
                    loadedSampleConfiguration = null;
                }
                
                loader = null;
                loadedSampleData = new SampleDataSchema(sampleDataMap);
                reportExecErrors = errors;
                fireStateChanged();
            }
        }
    }
}
