/*
 * Builds one report whose page shows a line of text for each parameter and each kind of data
 * source. It fills an H2 database with customers, sales, tag history and alarm events, plus a
 * named query file, then starts a gateway against that database. The rendered PDF must hold the
 * values each source yields. Two deliberately failing queries must show empty results and log
 * errors. The same data configuration is then fetched as designer sample data over RPC, where the
 * sample limits and the sample flag change the results.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.reporting.common.api.QueryConfig;
import com.garvozo.reporting.common.api.ReportRpc;
import com.garvozo.reporting.common.data.NamedQueryConfig;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.common.data.TagPathAliasObject;
import com.garvozo.reporting.common.data.query.AlarmJournalQueryConfig;
import com.garvozo.reporting.common.data.query.PrepStmtQueryConfig;
import com.garvozo.reporting.common.data.query.SimpleSqlQueryConfig;
import com.garvozo.reporting.common.data.query.TagCalculationQueryConfig;
import com.garvozo.reporting.common.data.query.TagHistQueryConfig;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMPage;
import com.garvozo.rm.shape.RMTable;
import com.garvozo.rm.shape.RMTextShape;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Report data from parameters and every kind of data source, as it reaches a report's PDF. */
class ReportDataTest {

    /**
     * ${settings.dir} is a placeholder. The test replaces it itself to fill the file before start,
     * while the gateway is given the template string unchanged. DATABASE_TO_LOWER makes H2 fold
     * unquoted names to lower case.
     */
    private static final String DB = "jdbc:h2:${settings.dir}/data;DATABASE_TO_LOWER=TRUE";

    @Test
    void everyDataSourceReachesThePdf(@TempDir Path dir) throws Exception {
        fillDatabase(DB.replace("${settings.dir}", dir.toString()));
        // The named query lives in a folder path Customers/ById, matching the path set on the
        // NamedQueryConfig below.
        Path query = dir.resolve("projects/demo/ignition/named-query/Customers/ById");
        Files.createDirectories(query);
        Files.writeString(query.resolve("query.sql"), "SELECT name FROM customers WHERE id = :id");
        TestGateway.writeReport(dir, "Data", dataReport());

        try (TestGateway gateway = TestGateway.start(dir, "db.main.url=" + DB, "db.default=main", "system.name=GW1")) {
            List<String> errors = new ArrayList<>();
            // The callback sees the rendered report and its execution context. It copies out the
            // data errors, since only the PDF bytes are returned.
            byte[] pdf = gateway.hook().executeReport(TestGateway.PROJECT, "Data", new HashMap<>(),
                (report, resource, context) -> {
                    errors.addAll(context.getExecutionData().getErrors());
                    return report.getBytesPDF();
                });
            String text = new PDFTextStripper().getText(Loader.loadPDF(pdf));
            // Label traces as concat('Data', ' in ', 'East', ' (', 3, ')') with topId = 1 + 2.
            // Acme=12 is 5 + 7 from sales. Named looks up id 3, which is Initech. Calc sees only
            // the three history values inside the last day, 10 to 30. Broken and Typo fail, so
            // their counts show 0.
            for (String expected : new String[] {"Label: Data in East (3)", "Gateway: GW1", "CSV: 3 Acme 120.5",
                "JSON: Quarterly 2", "Array: 2 X1", "Script: Hi East False", "Acme=12", "Initech=4",
                "Basic: 2", "Named: Initech", "Hist: 1 20.0", "Calc: temp 10.0..30.0 n=3",
                "Journal: 2 Pump 1", "Status: 1 Tank", "Broken: [0]", "Typo: [0]"}) {
                assertTrue(text.contains(expected), "PDF lacks " + expected + " in:\n" + text);
            }
            // Globex is in the West region, so the customers query filtered on East must leave it
            // out.
            assertFalse(text.contains("Globex="), text);
            assertTrue(errors.stream().anyMatch(e -> e.contains("An error occurred while executing Query")), errors.toString());
            // One error comes from the broken prepared statement and one from the simple query on
            // a table that does not exist.
            assertTrue(errors.stream().anyMatch(e -> e.contains("Simple Query could not be completed")), errors.toString());

            // The designer's sample data: the same sources, with sample limits and sample=True for the script.
            ReportRpc rpc = gateway.hook().getRpcImplementation().orElseThrow().getInterface(ReportRpc.class);
            // With empty parameters the defaults apply, so area is still East. The final true asks
            // for sample data, which sets sample=True in the script and applies setSampleLimit(1)
            // to customers: two East customers become one.
            Map<String, Object> sample = rpc.getReportData(TestGateway.PROJECT, "Data", dataReport().getDataConfig(),
                Map.of(), null, true).getData();
            assertEquals("Hi East True", sample.get("greeting"));
            assertEquals(1, ((List<?>) sample.get("customers")).size());
        }
    }

    private static void fillDatabase(String url) throws Exception {
        long now = System.currentTimeMillis();
        // One hour in milliseconds. Row offsets below are in hours before now.
        long hour = 3_600_000L;
        try (Connection c = DriverManager.getConnection(url)) {
            // Several statements in one execute call are separated by semicolons, which H2
            // accepts. The history and alarm tables start empty and are filled by the prepared
            // inserts that follow.
            c.createStatement().execute("CREATE TABLE customers(id INT, name VARCHAR, region VARCHAR);"
                + "INSERT INTO customers VALUES (1, 'Acme', 'East'), (2, 'Globex', 'West'), (3, 'Initech', 'East');"
                + "CREATE TABLE sales(customer_id INT, qty INT);"
                + "INSERT INTO sales VALUES (1, 5), (1, 7), (2, 9), (3, 4);"
                + "CREATE TABLE tag_history(tagpath VARCHAR, t_stamp TIMESTAMP, tag_value DOUBLE);"
                + "CREATE TABLE alarm_events(event_id VARCHAR, journal VARCHAR, provider VARCHAR, source VARCHAR, "
                + "display_path VARCHAR, name VARCHAR, priority VARCHAR, state VARCHAR, event_time TIMESTAMP, "
                + "ack_user VARCHAR, notes VARCHAR, is_system BOOLEAN)");
            try (PreparedStatement history = c.prepareStatement("INSERT INTO tag_history VALUES ('[default]Line/Temp', ?, ?)")) {
                // Three values within the last day, one from three days ago that the range leaves out.
                for (double[] row : new double[][] {{3, 10}, {2, 20}, {0.5, 30}, {72, 1000}}) {
                    // Offsets 3, 2 and 0.5 hours fall inside the addDays(now(), -1) start; 72
                    // hours does not, so value 1000 must stay out of every result.
                    history.setTimestamp(1, new Timestamp(now - (long) (row[0] * hour)));
                    history.setDouble(2, row[1]);
                    history.executeUpdate();
                }
            }
            try (PreparedStatement alarms = c.prepareStatement(
                "INSERT INTO alarm_events VALUES (?, 'journal', 'default', ?, ?, ?, ?, ?, ?, NULL, NULL, FALSE)")) {
                // e1 has two rows, active then cleared, with High priority. e2 is Low. The last
                // value of each row is its age in hours.
                Object[][] events = {{"e1", "prov:default:/tag:Pump1:/alm:High", "Pump 1", "High", "High", "ActiveUnacked", 2},
                    {"e1", "prov:default:/tag:Pump1:/alm:High", "Pump 1", "High", "High", "ClearUnacked", 1},
                    {"e2", "prov:default:/tag:Tank:/alm:Low", "Tank", "Low", "Low", "ActiveUnacked", 1.5}};
                for (Object[] event : events) {
                    // The first six array entries bind the six text columns in order; index 6 is
                    // the age, turned into a timestamp.
                    for (int i = 0; i < 6; i++) {
                        alarms.setObject(i + 1, event[i]);
                    }
                    alarms.setTimestamp(7, new Timestamp(now - (long) (((Number) event[6]).doubleValue() * hour)));
                    alarms.executeUpdate();
                }
            }
        }
    }

    /** A report over parameters and one data source of each kind, each shown by a line of text. */
    private static ReportResource dataReport() {
        RMDocument doc = new RMDocument();
        RMPage page = doc.addPage();
        // Each @...@ marker names a data key and a field or count. Line i is drawn at y = 36 +
        // 20i, so the fourteenth line sits at 296 and ends above the table at 340.
        String[] lines = {"Label: @label@", "Gateway: @Report.Gateway@", "CSV: @orders.count@ @orders.customer@ @orders.amount@",
            "JSON: @info.title@ @info.tags.count@", "Array: @codes.count@ @codes.code@", "Script: @greeting@",
            "Basic: @basic.n@", "Named: @named.name@", "Hist: @hist.count@ @hist.temp@",
            "Calc: @calc.path@ @calc.Minimum@..@calc.Maximum@ n=@calc.Count@", "Journal: @journal.count@ @journal.displayPath@",
            "Status: @status.count@ @status.displayPath@", "Broken: [@broken.count@]", "Typo: [@typo.count@]"};
        for (int i = 0; i < lines.length; i++) {
            page.addChild(new RMTextShape(36, 36 + 20 * i, 540, 18, lines[i]));
        }
        // The table repeats its row per record of the customers key. Inside it, @totals.total@
        // reads the nested subquery result for that customer.
        RMTable table = page.addChild(new RMTable(36, 340, 540, "customers"));
        table.addRow(false, 18).addCell(540, "@name@=@totals.total@");

        StaticReportDataObject csv = staticData("orders", StaticReportDataObject.StaticDataFormat.CSV,
            "customer,amount\nAcme,120.5\nGlobex,99\nInitech,42");
        StaticReportDataObject json = staticData("info", StaticReportDataObject.StaticDataFormat.JSON,
            "{\"title\": \"Quarterly\", \"tags\": [\"a\", \"b\"]}");
        StaticReportDataObject array = staticData("codes", StaticReportDataObject.StaticDataFormat.JSON,
            "[{\"code\": \"X1\"}, {\"code\": \"X2\"}]");
        ScriptReportDataObject script = new ScriptReportDataObject();
        // The script reads the area parameter from data and the sample flag. It prints False in a
        // normal run and True for sample data.
        script.setScript("    data['greeting'] = 'Hi ' + data['area'] + ' ' + str(sample)");

        // The ? is filled from the expression {area}. The results are ordered by id so Acme comes
        // before Initech.
        PrepStmtQueryConfig customers = sql("SELECT id, name FROM customers WHERE region = ? ORDER BY id", "{area}");
        customers.setSampleLimit(1);
        QueryReportDataObject.SubQuery root = subQuery("customers", customers);
        // The child query's ? takes {id} from each parent customer row. This yields 12 for Acme
        // and 4 for Initech.
        root.getChildren().add(subQuery("totals", sql("SELECT SUM(qty) AS total FROM sales WHERE customer_id = ?", "{id}")));
        QueryReportDataObject customerQuery = new QueryReportDataObject();
        customerQuery.setRootQuery(root);

        SimpleSqlQueryConfig basic = new SimpleSqlQueryConfig();
        // '{area}' is substituted straight into the query text, so the quotes belong to the SQL
        // string.
        basic.setQuery("SELECT COUNT(*) AS n FROM customers WHERE region = '{area}'");
        SimpleSqlQueryConfig typo = new SimpleSqlQueryConfig();
        // The table name does not exist. This query must fail and log the simple query error while
        // the report still renders.
        typo.setQuery("SELECT n FROM customer_typo");
        NamedQueryConfig named = new NamedQueryConfig();
        named.setPath("Customers/ById");
        // The argument is the expression {topId}, which is 3, so the named query returns Initech.
        named.getArguments().put("id", "{topId}");

        TagHistQueryConfig hist = new TagHistQueryConfig();
        hist.setSelectedTags(new ArrayList<>(List.of(tag())));
        hist.setStartDate("{start}");
        hist.setEndDate("{end}");
        hist.setReturnMode(TagHistQueryConfig.ReturnMode.Fixed);
        // Fixed return mode with a sample size of "1" must give a single history row. The PDF
        // expects it as 20.0.
        hist.setFixedSampleSize("1");
        TagCalculationQueryConfig calc = new TagCalculationQueryConfig();
        calc.setSelectedTags(new ArrayList<>(List.of(tag())));
        calc.setStartDate("{start}");
        calc.setEndDate("{end}");
        // Minimum, maximum and count over the three in-range values give 10.0, 30.0 and 3.
        calc.setAggregationModes(new ArrayList<>(List.of(AggregationMode.Minimum, AggregationMode.Maximum, AggregationMode.Count)));

        AlarmJournalQueryConfig journal = alarms(false);
        // Medium priority keeps the two High e1 rows and drops the Low Tank event.
        journal.setMinPriority(AlarmPriority.Medium);
        AlarmJournalQueryConfig status = alarms(true);
        // The status query with a *Tank* filter must keep only e2.
        status.setSourceFilter("*Tank*");

        ReportDataConfiguration data = new ReportDataConfiguration();
        // Default values are expressions, so 'East' is quoted and topId computes 3. Label refers
        // to area and topId by name, and start and end span the last day.
        data.setParameters(new ArrayList<>(List.of(parameter("area", "'East'"), parameter("topId", "1 + 2"),
            parameter("label", "concat({Report.Name}, ' in ', {area}, ' (', {topId}, ')')"),
            parameter("start", "addDays(now(), -1)"), parameter("end", "now()"))));
        data.setDatasources(new ArrayList<>(List.of(
            TestGateway.source("com.ia.reporting.static-data-type", csv),
            TestGateway.source("com.ia.reporting.static-data-type", json),
            TestGateway.source("com.ia.reporting.static-data-type", array),
            TestGateway.source("com.ia.reporting.script-data-type", script),
            TestGateway.source("com.ia.reporting.query-type", customerQuery),
            query("basic", basic), query("typo", typo), query("named", named), query("hist", hist),
            query("calc", calc), query("journal", journal), query("status", status),
            query("broken", sql("SELECT CAST(? AS INT) AS v", "'abc'")))));
        ReportResource report = new ReportResource();
        report.setTemplate(new PageTemplate(doc));
        report.setDataConfig(data);
        return report;
    }

    private static StaticReportDataObject staticData(String key, StaticReportDataObject.StaticDataFormat format, String text) {
        StaticReportDataObject source = new StaticReportDataObject();
        source.setKey(key);
        source.setFormat(format);
        source.setData(text);
        return source;
    }

    private static ReportParameter parameter(String name, String defaultValue) {
        ReportParameter parameter = new ReportParameter();
        parameter.setName(name);
        parameter.setDefaultValue(defaultValue);
        return parameter;
    }

    /**
     * Each expression supplies one ? parameter of the query, in order.
     */
    private static PrepStmtQueryConfig sql(String query, String expression) {
        PrepStmtQueryConfig config = new PrepStmtQueryConfig();
        config.setQuery(query);
        config.setExpressions(new ArrayList<>(List.of(expression)));
        return config;
    }

    private static QueryReportDataObject.SubQuery subQuery(String key, QueryConfig config) {
        QueryReportDataObject.SubQuery subQuery = new QueryReportDataObject.SubQuery();
        subQuery.setDataKey(key);
        subQuery.setQueryConfig(config);
        return subQuery;
    }

    /**
     * Wraps a single query as the root of a query-type data source under the given data key.
     */
    private static DataSourceConfig query(String key, QueryConfig config) {
        QueryReportDataObject source = new QueryReportDataObject();
        source.setRootQuery(subQuery(key, config));
        return TestGateway.source("com.ia.reporting.query-type", source);
    }

    private static TagPathAliasObject tag() {
        TagPathAliasObject tag = new TagPathAliasObject();
        tag.setTagPath("[default]Line/Temp");
        // The alias is the column name the history results use, read in the template as
        // @hist.temp@.
        tag.setDataKeyAlias("temp");
        return tag;
    }

    /**
     * status chooses between the journal of events and the current status query. Both use the last
     * day range from the start and end parameters.
     */
    private static AlarmJournalQueryConfig alarms(boolean status) {
        AlarmJournalQueryConfig config = new AlarmJournalQueryConfig();
        config.setQueryStatus(status);
        config.setStartDate("{start}");
        config.setEndDate("{end}");
        return config;
    }
}
