/*
 * Opens a session on a view whose root is a report viewer. The test then fetches the report over
 * HTTP from the route the viewer announces, and checks the PDF carries the view's parameter. It
 * then points the viewer at a report that does not exist and expects a 404 and a failure event
 * with the path. Events are read by polling the session's event list, counted per event name.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.perspective.gateway.api.Session;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerspectiveViewerTest {

    @Test
    void viewerFetchesTheReportAndReportsAMissingOne(@TempDir Path dir) throws Exception {
        TestGateway.writeReport(dir, "Sales", TestGateway.salesReport("customer,amount\nAcme,1"));
        Path view = dir.resolve("projects/demo/com.garvozo.perspective/views/Main/view.json");
        Files.createDirectories(view.getParent());
        // The viewer's props name the report and give the area parameter. "South" must then show
        // in the PDF.
        Files.writeString(view, "{\"root\":{\"type\":\"ia.reporting.report-viewer\","
            + "\"props\":{\"source\":\"Sales\",\"params\":{\"area\":\"South\"}}}}");
        try (TestGateway gateway = TestGateway.start(dir)) {
            Session session = Session.open(gateway.main.getContext(), TestGateway.PROJECT, "Main");
            HttpResponse<byte[]> pdf = fetch(gateway, session, 1);
            assertEquals(200, pdf.statusCode());
            assertTrue(new PDFTextStripper().getText(Loader.loadPDF(pdf.body())).contains("Area: South"));
            // Waits for the download to finish before the source is changed, so the next route
            // belongs to the new source.
            waitFor(session, "onReportDownloadComplete", 1);

            // Changing the source must announce a second route, so fetch asks for the second
            // onRouteReady event.
            session.setProp(0, "source", "Nope");
            assertEquals(404, fetch(gateway, session, 2).statusCode());
            assertTrue(waitFor(session, "onReportFailed", 1).payload().contains("Report path Nope can not be found."));
            session.close();
        }
    }

    /** GETs the route of the n-th onRouteReady event, as the browser does. */
    private static HttpResponse<byte[]> fetch(TestGateway gateway, Session session, int n) throws Exception {
        String payload = waitFor(session, "onRouteReady", n).payload();
        // Pulls the reportRoute value out of the JSON payload. If the pattern does not match,
        // replaceAll leaves the payload unchanged, and that whole string is requested as the
        // route.
        String route = payload.replaceAll(".*\"reportRoute\":\"([^\"]+)\".*", "$1");
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(gateway.url(route))).build(),
            HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about ten seconds. It returns the n-th event
     * with this name in arrival order, so n = 2 skips the first one. It fails with the full event
     * list if there are fewer than n such events.
     */
    private static Session.Event waitFor(Session session, String name, int n) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            var events = session.getEvents().stream().filter(e -> e.name().equals(name)).toList();
            if (events.size() >= n) {
                return events.get(n - 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + name + " event in " + session.getEvents());
    }
}
