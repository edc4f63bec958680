/*
 * Exposes report execution, distribution and report listing to gateway scripts as the gateway-side
 * implementation of ReportScriptingFunctions. Both execute methods share one path: they reject the
 * "embedded" license edition, check required strings, map a case-insensitive keyword to a format
 * or action config, turn Python dictionaries into Java maps, and then hand the reporting hook a
 * callback that works on the finished report. The listing methods load a named project, validate
 * it, and read its report resources. The only state is the gateway context and a logger, both set
 * once in the constructor.
 */
package com.garvozo.reporting.gateway.scripting;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.gateway.util.MutableDataset;
import com.garvozo.reporting.common.NotLicensedException;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.EmailActionConfig;
import com.garvozo.reporting.common.resource.distribution.FtpActionConfig;
import com.garvozo.reporting.common.resource.distribution.PrintActionConfig;
import com.garvozo.reporting.common.resource.distribution.RunScriptActionConfig;
import com.garvozo.reporting.common.resource.distribution.SaveFileActionConfig;
import com.garvozo.reporting.common.scripting.ReportScriptingFunctions;
import com.garvozo.reporting.gateway.ReportExecutionStatus;
import com.garvozo.reporting.gateway.ReportingGatewayHook;
import com.garvozo.reporting.gateway.actions.AbstractReportAction;
import com.garvozo.reporting.gateway.actions.ReportActionUtils;
import com.garvozo.reporting.gateway.scheduler.ReportSchedulerTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class GatewayScriptingFunctions implements ReportScriptingFunctions {
    private final LoggerEx log;
    private final GatewayContext context;

    public GatewayScriptingFunctions(GatewayContext context) {
        this.context = context;
        this.log = LoggerEx.newBuilder().build("reporting.Scripting");
    }

    /**
     * Collects every parameter name whose value is null or zero-length and throws one
     * IllegalArgumentException naming all of them, so a caller sees every missing argument at
     * once. Whitespace-only values pass, because isEmpty does not trim.
     */
    private void validateNotEmpty(String methodName, List<Pair<String, String>> params)
            throws IllegalArgumentException {
        List<String> missing = new ArrayList<>();
        for (Pair<String, String> param : params) {
            if (StringUtils.isEmpty(param.getRight())) {
                missing.add(param.getLeft());
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(String.format(
                    "In %s, the following arguments are missing or blank: %s",
                    methodName,
                    StringUtils.join(missing)));
        }
    }

    /**
     * Runs the report and returns it rendered as bytes; fileType picks the format
     * case-insensitively, so "JPG" lowercases to "jpg" and gives JPEG.
     */
    @Override
    public byte[] executeReport(String reportPath, String fileType, PyDictionary pyParameters, String projectName)
            throws Exception {
        ReportingGatewayHook hook = ReportingGatewayHook.get(context);
        if ("embedded".equals(hook.getLicenseEdition())) {
            throw new NotLicensedException("Report execution from scripting not allowed under current license.");
        }

        // checking that the string values are not empty before we go on
        validateNotEmpty("system.report.executeReport()", Arrays.asList(
                Pair.of("path", reportPath),
                Pair.of("project", projectName),
                Pair.of("fileType", fileType)
        ));

        // A null parameter dictionary becomes an empty one, so the report runs with no parameters
        // instead of failing in the conversion.
        if (pyParameters == null) {
            pyParameters = new PyDictionary();
        }
        Map<String, Object> parameters = pyDictToMap(pyParameters);
        log.tracef("executeReport called with parameters of %s", parameters);

        final ReportFormat reportFormat;
        // Validation above has already rejected a null fileType, so toLowerCase cannot throw here;
        // "htm"/"html" and "jpg"/"jpeg" are aliases, and "xlsx" and "xls" map to two different
        // formats.
        switch(fileType.toLowerCase()) {
            case "pdf":
                reportFormat = ReportFormat.PDF;
                break;
            case "html":
            case "htm":
                reportFormat = ReportFormat.HTML;
                break;
            case "csv":
                reportFormat = ReportFormat.CSV;
                break;
            case "rtf":
                reportFormat = ReportFormat.RTF;
                break;
            case "jpg":
            case "jpeg":
                reportFormat = ReportFormat.JPEG;
                break;
            case "png":
                reportFormat = ReportFormat.PNG;
                break;
            case "xml":
                reportFormat = ReportFormat.XML;
                break;
            case "xlsx":
                reportFormat = ReportFormat.EXCEL;
                break;
            case "xls":
                reportFormat = ReportFormat.XLS;
                break;
            default:
                throw new IllegalArgumentException("Unknown file format requested");
        }

        log.tracef("Report format is %s", reportFormat.toString());
        // The callback renders the executed report into the chosen format, and what the hook
        // returns for it is handed back to the script.
        return hook.executeReport(projectName, reportPath, parameters, (report, resource, executionContext) ->
                ReportActionUtils.getBytes(report, reportFormat));
    }

    /**
     * Runs the report and passes it to one distribution action chosen by keyword, with
     * actionSettings carrying that action's options.
     */
    @Override
    public void executeAndDistribute(String reportPath, PyDictionary pyParameters, String projectName, String action,
                                     PyDictionary actionSettings) throws Exception {
        ReportingGatewayHook hook = ReportingGatewayHook.get(context);
        if ("embedded".equals(hook.getLicenseEdition())) {
            throw new NotLicensedException("Report execution from scripting not allowed under current license.");
        }

        // checking that the string values are not empty before we go on
        validateNotEmpty("system.report.executeAndDistribute()", Arrays.asList(
                Pair.of("path", reportPath),
                Pair.of("project", projectName),
                Pair.of("action", action)
        ));

        // The action is resolved before any dictionary is converted, so an unknown keyword fails
        // before any conversion or report run; each config is a new default instance, and the
        // script's settings travel separately as actionData.
        final AbstractReportActionConfig actionConfig;
        switch(action.toLowerCase()) {
            case "print":
                actionConfig = new PrintActionConfig();
                break;
            case "save":
                actionConfig = new SaveFileActionConfig();
                break;
            case "email":
                actionConfig = new EmailActionConfig();
                break;
            case "ftp":
                actionConfig = new FtpActionConfig();
                break;
            case "runscript":
                actionConfig = new RunScriptActionConfig();
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown distribution action %s", action));
        }

        if (pyParameters == null) {
            pyParameters = new PyDictionary();
        }
        Map<String, Object> parameters = pyDictToMap(pyParameters);
        log.tracef("executeAndDistribute called with parameters of %s", parameters);

        if (actionSettings == null) {
            actionSettings = new PyDictionary();
        }
        Map<String, Object> actionData = pyDictToMap(actionSettings);
        log.tracef("executeAndDistribute called with actions of %s", actionData);

        // The callback marks the execution as distributing, builds the action through the
        // scheduler's factory from the config's distribution type id, and performs it with the
        // resource title as the report name; it returns null because nothing is sent back to the
        // script.
        hook.executeReport(projectName, reportPath, parameters, (report, resource, executionContext) -> {
            executionContext.setExecutionStatus(ReportExecutionStatus.distributing);

            AbstractReportAction distribution = ReportSchedulerTask.createReportDistributionAction(
                    context, executionContext, projectName, actionConfig.getDistributionTypeId());

            distribution.perform(report, resource, actionConfig, reportPath, resource.getTitle(), parameters, actionData);
            return null;
        });
    }

    /**
     * Same as the two-argument form with the report name kept at the end of each path.
     */
    @Override
    public Dataset getReportNamesAsDataset(@Nullable String projectName) throws Exception {
        return getReportNamesAsDataset(projectName, true);
    }

    /**
     * Returns one row per report resource with columns Path, Text and SelectedText, all strings;
     * Text and SelectedText both hold the resource name.
     */
    @Override
    public Dataset getReportNamesAsDataset(@Nullable String projectName, boolean includeReportName) throws Exception {
        if (projectName == null || projectName.isEmpty()) {
            throw new IllegalArgumentException("Project name is required.");
        }

        String[] columnNames = new String[]{
                "Path",
                "Text",
                "SelectedText"
        };

        Class<?>[] types = new Class<?>[]{
                String.class,
                String.class,
                String.class
        };

        // The filter asks the project manager to load only report resources for this project.
        ResourceFilter filter = ResourceFilter.newBuilder().
                addResourceType(ReportResource.RESOURCE_TYPE).
                build();

        Project project = context.getProjectManager().getProject(projectName, filter)
                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                .validateOrThrow();

        Collection<ProjectResource> resources = project.getResourcesOfType(ReportResource.RESOURCE_TYPE);
        if (resources == null || resources.isEmpty()) {
            // A project with no reports still yields a dataset with the three columns, just no
            // rows.
            return new MutableDataset(columnNames, types);
        }

        MutableDataset reportDataset = new MutableDataset(columnNames, types, resources.size());

        // Build some objects and fill out the dataset
        for (ProjectResource resource : resources) {
            if (resource != null) {
                String path = resource.getFolderPath();
                String title = resource.getResourceName();
                // removeEnd drops the name only when the path ends with it: path "Sales/Monthly"
                // with name "Monthly" becomes "Sales/", while a path not ending in the name is
                // left as it is.
                if (!includeReportName) {
                    path = StringUtils.removeEnd(path, title);
                }
                reportDataset.addRow(new Object[]{path, title, title});
            }
        }
        return reportDataset;
    }

    /**
     * Returns the folder path of each report resource in the named project, the same value the
     * dataset's Path column holds when the report name is kept.
     */
    @Override
    public List<String> getReportNamesAsList(@Nullable String projectName) throws Exception {
        if (projectName == null || projectName.isEmpty()) {
            throw new IllegalArgumentException("Project name is required.");
        }
        Project project = context.getProjectManager().getProject(projectName, 7)
                .orElseThrow(() -> new ProjectNotFoundException(projectName)).validateOrThrow();
        return project.getResourcesOfType(ReportResource.RESOURCE_TYPE).stream()
                .map(ProjectResource::getFolderPath).collect(Collectors.toList());
    }

    /**
     * Copies a Python dictionary into a HashMap with string keys and values converted through
     * __tojava__. Keys are compared by their string form, so keys 1 and "1" both become "1", and
     * the one read later from keys() replaces the earlier.
     */
    private static Map<String, Object> pyDictToMap(PyDictionary dict) {
        if (dict == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();

        PyList keys = dict.keys();
        for(int i = 0; i < keys.__len__(); ++i) {
            PyObject key = keys.__finditem__(i);
            PyObject val = dict.__getitem__(key);
            ret.put(TypeUtilities.toString(key.__str__()), val.__tojava__(Object.class));
        }
        return ret;
    }
}
