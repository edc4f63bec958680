/*
 * Checks the report scripting functions and the report RPC interface against a gateway with stored
 * reports. Name listings are read as a list and as a dataset. Missing arguments, a blank project
 * or an unknown project must raise script errors carrying the expected messages. Sample data
 * cancelled over the HTTP cancel route must come back null. The last run recorded over RPC must be
 * absent before an execution and present after one.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.ReportExecutionData;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.PyException;

class ScriptingRpcTest {

    private static final String CSV = "customer,amount\nAcme,1";

    @Test
    void reportNamesAsDatasetAndList(@TempDir Path dir) throws Exception {
        TestGateway.writeReport(dir, "Sales/Monthly", TestGateway.salesReport(CSV));
        TestGateway.writeReport(dir, "Stock/Levels", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir)) {
            // The list is sorted in the script because its order is not fixed. The u prefixes are
            // Jython's repr for unicode strings.
            assertEquals("[u'Sales/Monthly', u'Stock/Levels']",
                gateway.run("return sorted(system.report.getReportNamesAsList(project='demo'))").toString());
            // The dataset has three columns. Sorted rows put Sales/Monthly first, with the path
            // followed by two 'Monthly' values.
            assertEquals("[u'Sales/Monthly', u'Monthly', u'Monthly']", gateway.run(
                "ds = system.report.getReportNamesAsDataset('demo')\nrows = [[ds.getValueAt(r, c) for c in range(3)] "
                    + "for r in range(ds.getRowCount())]\nreturn sorted(rows)[0]").toString());
            // With the second argument False, the smallest first-column value is 'Sales/' rather
            // than a full report path.
            assertEquals("Sales/", gateway.run("ds = system.report.getReportNamesAsDataset('demo', False)\n"
                + "return sorted([ds.getValueAt(r, 0) for r in range(ds.getRowCount())])[0]").toString());

            ReportScriptingFunctions remote = gateway.hook().getRpcImplementation().get()
                .getInterface(ReportScriptingFunctions.class);
            List<ReportScriptingFunctions.ReportNameInfo> names = remote.getReportNames("demo");
            // Two entries, one for each report written above.
            assertEquals(2, names.size());
        }
    }

    @Test
    void missingArgumentsAndProjectGiveTheCodesErrors(@TempDir Path dir) throws Exception {
        TestGateway.writeReport(dir, "Sales", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir)) {
            // Without project, the call must list the missing or blank arguments by name.
            PyException missing = assertThrows(PyException.class,
                () -> gateway.run("return system.report.executeReport(path='Sales', fileType='pdf')"));
            assertTrue(missing.toString().contains("the following arguments are missing or blank: [project]"),
                missing.toString());
            PyException noProject = assertThrows(PyException.class,
                () -> gateway.run("return system.report.executeReport('Sales', 'nosuch', {}, 'pdf')"));
            // An unknown project must be named in the error.
            assertTrue(noProject.toString().contains("nosuch"), noProject.toString());
            PyException noList = assertThrows(PyException.class,
                () -> gateway.run("return system.report.getReportNamesAsList('')"));
            // An empty string counts as no project for the name listing.
            assertTrue(noList.toString().contains("Project name is required."), noList.toString());
        }
    }

    @Test
    void sampleDataCancelledOverTheRouteComesBackEmpty(@TempDir Path dir) throws Exception {
        ReportResource report = TestGateway.salesReport(CSV);
        ScriptReportDataObject slow = new ScriptReportDataObject();
        slow.setScript("\timport time\n\ttime.sleep(2)\n");
        // Put first in the data source list; its two-second sleep keeps the sample fetch running
        // when the cancel arrives.
        report.getDataConfig().getDatasources().add(0, TestGateway.source("com.ia.reporting.script-data-type", slow));
        TestGateway.writeReport(dir, "Slow", report);
        try (TestGateway gateway = TestGateway.start(dir)) {
            ReportRpc rpc = gateway.hook().getRpcImplementation().get().getInterface(ReportRpc.class);
            CompletableFuture<ReportExecutionData> sample = CompletableFuture.supplyAsync(() -> {
                try {
                    // The data configuration is passed directly, with null parameters, and true
                    // requests sample data.
                    return rpc.getReportData("demo", "Slow", report.getDataConfig(), null, null, true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Waits 700 ms so the sample fetch is under way before the DELETE arrives.
            Thread.sleep(700);
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gateway.url(
                "/data/reporting/api/v1/cancel/demo?path=Slow"))).DELETE().build(), HttpResponse.BodyHandlers.ofString());
            assertNull(sample.get(), "a cancelled sample has no data");
        }
    }

    @Test
    void lastRunOverRpcFollowsARun(@TempDir Path dir) throws Exception {
        TestGateway.writeReport(dir, "Sales", TestGateway.salesReport(CSV));
        try (TestGateway gateway = TestGateway.start(dir)) {
            ReportRpc rpc = gateway.hook().getRpcImplementation().get().getInterface(ReportRpc.class);
            // No run has happened yet, so there is no last run to report.
            assertNull(rpc.getLastRun("demo", "Sales"));
            // A CSV run through scripting is enough to record a last run.
            gateway.run("return system.report.executeReport('Sales', 'demo', {}, 'csv')");
            assertNotNull(rpc.getLastRun("demo", "Sales"));
        }
    }
}
