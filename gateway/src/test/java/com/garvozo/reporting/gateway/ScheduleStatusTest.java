/*
 * Exercises report scheduling and execution tracking through the gateway's reporting HTTP routes.
 * The first test writes reports with enabled, disabled and absent schedules and checks which of
 * them are listed as upcoming. It then waits for an every-minute schedule to save a PDF and checks
 * the completed list and the totals afterwards. The second test starts a slow report in the
 * background, checks it is listed as fetching data, and then cancels it over HTTP. Cancelling
 * under the wrong project must fail, and the right one must end the run without output.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.ReportSchedule;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;

import it.sauronsoftware.cron4j.Predictor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleStatusTest {

    @Test
    void scheduledReportRunsOnItsCronAndIsListed(@TempDir Path dir) throws Exception {
        ReportResource report = TestGateway.salesReport("customer,amount\nAcme,1");
        ReportSchedule schedule = new ReportSchedule();
        // Every minute, so the schedule fires within sixty seconds of start.
        schedule.setCron("* * * * *");
        SaveFileActionConfig save = new SaveFileActionConfig();
        save.setPath(dir.resolve("saved").toString());
        schedule.setReportActionConfigs(new ArrayList<>(List.of(save)));
        report.setSchedules(new ArrayList<>(List.of(schedule)));
        TestGateway.writeReport(dir, "Minutely", report);
        // A disabled earlier schedule gives way to an enabled later one; only disabled ones list nothing.
        TestGateway.writeReport(dir, "Hidden", scheduled(schedule("* * * * *", false), schedule("0 0 1 1 *", true)));
        TestGateway.writeReport(dir, "Off", scheduled(schedule("* * * * *", false)));
        // A report with no schedule list lists nothing and keeps the others' schedules running.
        ReportResource unscheduled = TestGateway.salesReport("customer,amount\nAcme,1");
        unscheduled.setSchedules(null);
        TestGateway.writeReport(dir, "Unscheduled", unscheduled);
        try (TestGateway gateway = TestGateway.start(dir)) {
            String upcoming = get(gateway, "/api/v1/reports/upcoming");
            assertTrue(upcoming.contains("\"path\":\"Minutely\""));
            // The expected start time is computed in the test with the same cron library, for the
            // enabled yearly schedule.
            assertTrue(upcoming.contains("\"path\":\"Hidden\",\"description\":\"Save File\",\"start\":"
                + new Predictor("0 0 1 1 *").nextMatchingTime()), upcoming);
            assertFalse(upcoming.contains("Off"), upcoming);
            // The value is 2 because only Minutely and Hidden have enabled schedules; Off and
            // Unscheduled add none.
            assertTrue(gateway.get("/data/status").contains("\"upcomingScheduledReports\":{\"value\":2"));
            assertTrue(get(gateway, "/api/v1/reports/published").contains("\"reportName\":\"Minutely\""));
            // Polls once a second for up to 70 seconds, which covers the wait for the next minute
            // plus the time to run.
            for (int i = 0; i < 70 && !Files.exists(dir.resolve("saved").resolve("report.pdf")); i++) {
                Thread.sleep(1000);
            }
            assertTrue(Files.exists(dir.resolve("saved").resolve("report.pdf")), "the schedule saved no file");
            // The file can appear before the run is recorded as finished. The short pause lets the
            // completed list catch up.
            Thread.sleep(500);
            assertTrue(get(gateway, "/api/v1/reports/completed").contains("\"description\":\"finished\""));
            // Exact JSON. Nothing is running, one scheduled run completed, and two schedules are
            // still upcoming.
            assertEquals("{\"currentlyExecuting\":0,\"completedScheduledExecutions\":1,\"upcomingScheduledExecutions\":2}",
                get(gateway, "/api/v1/reports/totals"));
            assertTrue(gateway.hook().getStatusManager().getLastExecution(TestGateway.PROJECT, "Minutely") != null);
        }
    }

    @Test
    void runningReportIsListedAndCancelEndsIt(@TempDir Path dir) throws Exception {
        ReportResource report = TestGateway.salesReport("customer,amount\nAcme,1");
        ScriptReportDataObject slow = new ScriptReportDataObject();
        // Tab-indented script body that sleeps three seconds, keeping the data fetch busy while
        // the checks run at one second.
        slow.setScript("\timport time\n\ttime.sleep(3)\n");
        report.getDataConfig().getDatasources().add(TestGateway.source("com.ia.reporting.script-data-type", slow));
        TestGateway.writeReport(dir, "Slow", report);
        try (TestGateway gateway = TestGateway.start(dir)) {
            // Runs the report off the test thread so the routes can be queried while it is
            // executing.
            CompletableFuture<byte[]> run = CompletableFuture.supplyAsync(() -> {
                try {
                    return gateway.hook().executeReport(TestGateway.PROJECT, "Slow", new HashMap<>(),
                        (doc, resource, context) -> doc.getBytesPDF());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Thread.sleep(1000);
            assertTrue(get(gateway, "/api/v1/reports/current").contains("\"description\":\"fetching_data\""));
            assertTrue(get(gateway, "/status/reports").contains("\"status\":\"fetching_data\""));
            assertTrue(gateway.get("/data/status").contains("\"currentlyExecutingReports\":{\"value\":1"));

            // The project segment "other" matches no run, so the request gets 409 with the
            // no-reports message.
            HttpResponse<String> unknown = delete(gateway, "/api/v1/cancel/other?path=Slow");
            assertEquals(409, unknown.statusCode());
            assertTrue(unknown.body().contains("There are no currently executing reports."));
            HttpResponse<String> cancel = delete(gateway, "/api/v1/cancel/demo?path=Slow");
            assertEquals(200, cancel.statusCode());
            assertTrue(cancel.body().contains("canceled"));

            // A cancelled run yields null from executeReport instead of PDF bytes.
            assertNull(run.get(), "a canceled report is not rendered");
            assertTrue(get(gateway, "/api/v1/reports/current").contains("\"total\":0"));
        }
    }

    private static ReportSchedule schedule(String cron, boolean enabled) {
        ReportSchedule schedule = new ReportSchedule();
        schedule.setCron(cron);
        schedule.setEnabled(enabled);
        // Each schedule gets a save action with no path set. Its description "Save File" is what
        // the upcoming list shows for Hidden.
        schedule.setReportActionConfigs(new ArrayList<>(List.of(new SaveFileActionConfig())));
        return schedule;
    }

    private static ReportResource scheduled(ReportSchedule... schedules) {
        ReportResource report = TestGateway.salesReport("customer,amount\nAcme,1");
        report.setSchedules(new ArrayList<>(List.of(schedules)));
        return report;
    }

    private static String get(TestGateway gateway, String route) throws Exception {
        // All reporting routes live under /data/reporting.
        return gateway.get("/data/reporting" + route);
    }

    /**
     * Uses a raw HTTP client because the status code and body of a DELETE are both checked.
     */
    private static HttpResponse<String> delete(TestGateway gateway, String route) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gateway.url("/data/reporting" + route)))
            .DELETE().build(), HttpResponse.BodyHandlers.ofString());
    }
}
