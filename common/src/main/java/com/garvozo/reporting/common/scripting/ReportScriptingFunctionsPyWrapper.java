package com.garvozo.reporting.common.scripting;

import com.garvozo.ignition.common.Dataset;

import java.util.List;

import org.python.core.ArgParser;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * The {@code system.report} script module. Each public method is one Python function; taking
 * {@code (PyObject[] args, String[] keywords)} lets Jython pass positional and keyword arguments alike. Missing
 * arguments reach the functions as null, so their own checks report them.
 */
public class ReportScriptingFunctionsPyWrapper {

    private final ReportScriptingFunctions functions;

    public ReportScriptingFunctionsPyWrapper(ReportScriptingFunctions functions) {
        this.functions = functions;
    }

    /** executeReport(path, project, parameters=None, fileType) -> the report's bytes. */
    public byte[] executeReport(PyObject[] args, String[] keywords) throws Exception {
        ArgParser ap = new ArgParser("executeReport", args, keywords,
                new String[] {"path", "project", "parameters", "fileType"}, 0);
        return functions.executeReport(text(ap, 0), text(ap, 3), dict(ap, 2), text(ap, 1));
    }

    /** executeAndDistribute(path, project, parameters=None, action, actionSettings=None). */
    public void executeAndDistribute(PyObject[] args, String[] keywords) throws Exception {
        ArgParser ap = new ArgParser("executeAndDistribute", args, keywords,
                new String[] {"path", "project", "parameters", "action", "actionSettings"}, 0);
        functions.executeAndDistribute(text(ap, 0), dict(ap, 2), text(ap, 1), text(ap, 3), dict(ap, 4));
    }

    /** getReportNamesAsDataset(project, includeReportName=True) -> Path, Text, SelectedText. */
    public Dataset getReportNamesAsDataset(PyObject[] args, String[] keywords) throws Exception {
        ArgParser ap = new ArgParser("getReportNamesAsDataset", args, keywords,
                new String[] {"project", "includeReportName"}, 0);
        return functions.getReportNamesAsDataset(text(ap, 0), ap.getPyObject(1, Py.True).__nonzero__());
    }

    /** getReportNamesAsList(project) -> the report paths. */
    public List<String> getReportNamesAsList(PyObject[] args, String[] keywords) throws Exception {
        ArgParser ap = new ArgParser("getReportNamesAsList", args, keywords, new String[] {"project"}, 0);
        return functions.getReportNamesAsList(text(ap, 0));
    }

    private static String text(ArgParser ap, int index) {
        PyObject value = ap.getPyObject(index, Py.None);
        return value == Py.None ? null : value.toString();
    }

    private static PyDictionary dict(ArgParser ap, int index) {
        PyObject value = ap.getPyObject(index, Py.None);
        if (value == Py.None) {
            return null;
        }
        if (value instanceof PyDictionary dictionary) {
            return dictionary;
        }
        PyDictionary dictionary = new PyDictionary();
        dictionary.update(value);
        return dictionary;
    }
}
