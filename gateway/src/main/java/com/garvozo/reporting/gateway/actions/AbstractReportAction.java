package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.gateway.ReportDataExpressionParseContext;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * <p>Abstract class that is subclassed by the various report distribution actions.
 *  </p>
 *  <p>To add a new Report distribution Action, the following methods need to be implemented:
 *  </p>
 *  <ul>
 *      <li>	the constructor, which calls the super of this Abstract class</li>
 *      <li>	the perform() method which does the distributing of a report.</li>
 *      <li>	the perform() method that accepts arguments that need to be merged with the stored Report Distribution config</li>
 *  </ul>
 */
public abstract class AbstractReportAction {

    /**
     * Package-private so subclasses in this package can read the gateway context, project name and
     * execution context directly.
     */
    GatewayContext context;

    String projectName;

    ReportExecutionContext reportContext;

    public AbstractReportAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        this.context = context;
        this.projectName = projectName;
        this.reportContext = reportContext;
    }

    /**
     * Base perform method that actually distributes the report. Any methods that are subclassing this needs to define the main perform method, the one that actually
     * distributes the report. Information is used from the outside Report Execution Context to do this distribution.
     * Any initial configuration should have already been set.
     * @param report			RM Doc that was just created and filled
     * @param reportResource	Report Resource that was used from the original project resource.
     * @param config			Configuration used for this report schedule process
     * @param reportPath		Path to report resource
     * @param reportName		Name of the source report
     * @param reportData		Report parameter data, if any
     */
    public abstract void perform(final RMDocument report, final ReportResource reportResource, final AbstractReportActionConfig config, final String reportPath, final String reportName, final Map<String, Object> reportData);


    /**
     * Base perform method that actually distributes the report, used to get config parameters from Python args in the Action calls. These configurations are not
     * stored, they are set only on the reporting config used for this iteration.  This configuration is merged with the Report Distribution configuration. Any information from
     * configData overrides Report Distribution configuration information.
     * This is the perform method the Execute and Distribute call.
     * any configuration information from the call in configData is overwritten using configData params
     * @param report		RM doc that was just generated and filled
     * @param reportResource	Report Resource setup for use with the original report resource project source
     * @param config			Configuration used for this report schedule process
     * @param reportPath		Path to report resource
     * @param reportName		Name of the source report
     * @param reportData		Report parameter data, if any
     * @param configData		Config information that overwrites original config.  Format subject to each action to interpret
     */
    public abstract void perform(final RMDocument report, final ReportResource reportResource, final AbstractReportActionConfig config, final String reportPath, final String reportName, final Map<String, Object> reportData, @Nonnull final Map<String, Object> configData);

    /**
     * Utility method that can be used by quoted strings in action configs in order to substitute data values in for ones defined based on the data just created.
     * This uses Ignition Expressions to connect any remaining field names to values in the exported data.
     * @param currentField	Field that has been defined, if any data or column fields there will be set in Ignition Expression format, e.g. {Days.Monday.Commits}
     * @param data			New data just created generically as a Map of values
     * @return				Either the current field if no replacement of data substitution was necessary, or the evaluated expression if there are any column replacements in the currentValue
     */
    String parseField(final String currentField, final Map<String, Object> data) throws Exception {
        // A new parser and parse context are built on every call, so each field is evaluated only
        // against the data map passed in. The expression is connected and started before execute,
        // then shut down and disconnected in reverse order. Any parse or evaluation error
        // propagates to the caller, which decides whether to keep the unevaluated text.
        ELParserHarness parser = new ELParserHarness();
        ExpressionParseContext parseContext = new ReportDataExpressionParseContext(context, data, projectName);

        Expression expression = parser.parse(currentField, parseContext);
        expression.connect(context, null);
        QualifiedValue qualifiedValue;
        try {
            expression.startup();
            try {
                qualifiedValue = expression.execute();
            } finally {
                expression.shutdown();
            }
        } finally {
            expression.disconnect();
        }
        // A null result value makes toString throw here. Callers see this like any other
        // evaluation failure.
        return qualifiedValue.getValue().toString();
    }

    /**
     * The value as a string literal for parseField: wrapped in double quotes, with its own double
     * quotes escaped, so that text from a script is kept as it is.
     */
    static String quoted(Object value) {
        return "\"" + value.toString().replace("\"", "\\\"") + "\"";
    }

    /**
     * Utility method used to match up a File extension with the "short string" method used throughout the reporting module
     * @param name		Short String that can be, for instance, "pdf" for a file name or "pdfReport" for a step name
     * @return			The ReportFormat corresponding to the string name
     */
    ReportFormat getReportFormat(String name) {

        // Null is mapped to an empty string so the switch cannot throw, and it then falls through
        // to the PDF default.
        if (name == null) {
            name = "";
        }

        // Matching ignores case, so "PNG" or "Png" both give PNG. "htm" and "html" both give HTML,
        // and "jpg" and "jpeg" both give JPEG. "xls" maps to XLS, but "xlsx" maps to EXCEL.
        switch(name.toLowerCase()) {
            case "htm":
            case "html":
                return ReportFormat.HTML;

            case "csv":
                return ReportFormat.CSV;

            case "rtf":
                return ReportFormat.RTF;

            case "jpg":
            case "jpeg":
                return ReportFormat.JPEG;

            case "png":
                return ReportFormat.PNG;

            case "xml":
                return ReportFormat.XML;

            case "xls":
                return ReportFormat.XLS;

            case "xlsx":
                return ReportFormat.EXCEL;

            // Any unrecognised name, such as "docx" or a step name like "pdfReport", yields PDF
            // rather than an error.
            default:
                return ReportFormat.PDF;
        }

    }
}
