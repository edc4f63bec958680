/*
 * Runs a user-written script body as a Python function named updateData, passing it the report's
 * execution data map and the sample flag. The script can change the data in place. Compile or
 * runtime errors are logged as warnings and not rethrown. The run is skipped if the project has no
 * script manager.
 */
package com.garvozo.reporting.gateway.data;

import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.gateway.api.ReportDataSource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.python.core.Py;
import org.python.core.PyObject;

public class ScriptReportDataSource implements ReportDataSource {

	@Override
	public String getId() {
		return "com.ia.reporting.script-data-type";
	}

	@Override
	public void gatherData(ReportExecutionContext context,
			Serializable options,
			Map<String, Object> extraConfigs) throws Exception {

		ScriptReportDataObject configObject = (ScriptReportDataObject) options;
		
		ScriptManager scriptManager = context.getScriptManager();
		
		if (scriptManager == null) {
			context.getLog().warnf("Unable to find script manager for project %s", context.getProjectName());
			return;
		}
		
		// The configured text becomes the function body, so it must be indented as body lines
		// under this header.
		String script = "def updateData(data, sample):\n" + 
			configObject.getScript();
		context.getLog().tracef("Executing updateData() script: %s", script);
		
		// The timer starts before compilation, so the logged time includes compiling as well as
		// running.
		long start = System.nanoTime();
		ScriptFunction function = null;

		try {
			function = scriptManager.compileFunction(script);
		} catch (Exception e) {
			// A compile failure leaves function null, which skips the invoke block below.
			context.getLog().warn("Unable to compile script.", e);
		}

		if (function != null) {
			try {
				// The description labels the running script with the project name and report path;
				// the finally block clears it whether the call succeeds or fails.
				ScriptContext.setDescription(String.format(
						"Reporting - %s:%s.updateData",
						context.getProjectName(), context.getReportPath()));
				// Arguments map by position to the header's parameters: the execution data map as
				// data and isSample() as sample.
				function.invoke(new PyObject[] {
						Py.java2py(context.getExecutionData().getData()),
						Py.java2py(context.isSample()) });

				long stop = System.nanoTime();
				context.getLog().tracef("Script executed in %sms",
						TimeUnit.NANOSECONDS.toMillis(stop - start));
			} catch (Exception e) {
				context.getLog().warn("Error invoking script.", e);
			} finally {
				ScriptContext.clear();
			}
		}
	}
}
