package com.garvozo.reporting.gateway;

import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.GatewayMain;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTableRow;
import com.garvozo.rm.shape.RMTextShape;

import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.python.core.PyObject;

/**
 * A gateway started through the stand-in host on a project folder of a test, with helpers that
 * write report resources as the designer stores them.
 */
final class TestGateway implements AutoCloseable {

    static final String PROJECT = "demo";

    final Path dir;
    final GatewayMain main;

    private TestGateway(Path dir, GatewayMain main) {
        this.dir = dir;
        this.main = main;
    }

    /** Starts a gateway whose settings are the given lines; the project folder may be filled first. */
    static TestGateway start(Path dir, String... settings) throws Exception {
        Files.createDirectories(dir.resolve("projects").resolve(PROJECT));
        List<String> lines = new ArrayList<>(List.of("projects.dir=projects", "http.port=0"));
        lines.addAll(List.of(settings));
        Files.write(dir.resolve("gateway.properties"), lines);
        return new TestGateway(dir, GatewayMain.start(dir.resolve("gateway.properties")));
    }

    ReportingGatewayHook hook() {
        return (ReportingGatewayHook) main.getHook();
    }

    /** Runs the body of a Jython function in the project's script manager, where system.report lives. */
    PyObject run(String body) throws Exception {
        return main.getContext().getProjectManager().getProjectScriptManager(PROJECT)
            .compileFunction("def test():\n    " + body.replace("\n", "\n    ")).invoke();
    }

    String url(String path) {
        return "http://127.0.0.1:" + main.getWebServer().getPort() + path;
    }

    /** The body of a GET on the gateway's web server. */
    String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(path))).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() {
        main.stop();
    }

    /** Stores a report resource in the project folder, in the form the designer saves. */
    static void writeReport(Path dir, String path, ReportResource report) throws Exception {
        Path folder = dir.resolve("projects").resolve(PROJECT).resolve("com.garvozo.reporting").resolve("reports").resolve(path);
        Files.createDirectories(folder);
        Files.write(folder.resolve("data.bin"), new XMLSerializer().serializeBinary(report, true));
    }

    /**
     * A report whose page shows its name and the parameter "area" (default "North") and a table
     * over the data key "orders", here a static CSV source.
     */
    static ReportResource salesReport(String csv) {
        RMDocument doc = new RMDocument();
        RMPage page = doc.addPage();
        page.addChild(new RMTextShape(36, 36, 540, 24, "@Report.Name@"));
        page.addChild(new RMTextShape(36, 64, 540, 18, "Area: @area@"));
        RMTable table = page.addChild(new RMTable(36, 100, 540, "orders"));
        RMTableRow header = table.addRow(true, 20);
        header.addCell(270, "Customer");
        header.addCell(270, "Amount");
        RMTableRow details = table.addRow(false, 18);
        details.addCell(270, "@customer@");
        details.addCell(270, "@amount@");

        ReportParameter area = new ReportParameter();
        area.setName("area");
        area.setDefaultValue("\"North\"");
        StaticReportDataObject orders = new StaticReportDataObject();
        orders.setKey("orders");
        orders.setFormat(StaticReportDataObject.StaticDataFormat.CSV);
        orders.setData(csv);

        ReportDataConfiguration data = new ReportDataConfiguration();
        data.setParameters(new ArrayList<>(List.of(area)));
        data.setDatasources(new ArrayList<>(List.of(source("com.ia.reporting.static-data-type", orders))));
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        report.setDataConfig(data);
        return report;
    }

    static DataSourceConfig source(String id, Serializable config) {
        DataSourceConfig source = new DataSourceConfig();
        source.setDataSourceId(id);
        source.setConfigObject(config);
        return source;
    }
}
