/*
 * Turns static text configured for a report into data stored under the configured key in the
 * execution data. JSON text becomes nested Java maps and lists. Any other format is read as CSV
 * into a dataset. The first CSV line names the columns. A column becomes numeric only if every
 * value in it parses as a double. An invalid key or null config is logged and nothing is stored.
 */
package com.garvozo.reporting.gateway.data;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.reporting.common.data.StaticReportDataObject;
import com.garvozo.reporting.gateway.api.ReportDataSource;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.base.RMKey;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticReportDataSource implements ReportDataSource {
	
	@Override
	public void gatherData(ReportExecutionContext context, Serializable aConfigObject, Map<String, Object> extraConfigs) throws Exception {
		
		Map<String, Object> data = context.getExecutionData().getData();
		StaticReportDataObject configObject = (StaticReportDataObject) aConfigObject;
		
		// RMKey.isKey decides whether the key is valid; for a non-null config with an invalid key,
		// the else branch only logs a warning.
		if(configObject != null && RMKey.isKey(configObject.getKey())) {
			
			context.getLog().tracef("Attempting to build %s for key '%s'.", configObject.getFormat(), configObject.getKey());
			switch(configObject.getFormat()) {
			case JSON:
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(configObject.getData());
				} catch (JSONException jse) {
					// Text that is not a JSON object, such as "[1,2]", is retried as a JSON array
					// and stored as a List.
					try {
						context.getLog().tracef("Failed to create JSON object from data, attempting JSONArray from data.", jse);
						JSONArray jsonArray = new JSONArray(configObject.getData());
						data.put(configObject.getKey(), toList(jsonArray));
						// This break leaves the whole switch, so the object-to-map conversion
						// below is skipped for arrays.
						break;
					} catch (Exception e) {
						context.getLog().warn("Could not parse JSON Data.\n", e);
						// If neither the object nor the array parse works, the failure is rethrown
						// and ends gatherData.
						throw new JSONException("Could not parse JSON Static Data for "+configObject.getKey() +".");
					}
				}
				Map<String, Object> mappedJson = toMap(jsonObject);
				if(mappedJson != null)
					data.put(configObject.getKey(), mappedJson);
			break;
	
			default:
				try {
					
					
					// Every format other than JSON falls through to this CSV branch.
					CSVReader csvReader = new CSVReader(new StringReader(configObject.getData()));
	
					List<String[]> lines = csvReader.readAll();
					// An empty CSV stores nothing under the key.
					if(lines.size() > 0) {
						NumberConvertingDatasetBuilder builder = new NumberConvertingDatasetBuilder();
						builder.colNames(trim(lines.get(0)));
						// Every column starts typed as String; the builder's build() may later
						// change a column to Double.
						Class[] types = new Class[lines.get(0).length];
						for(int i=0;i<types.length;i++) {
							types[i] = String.class;
						}
						builder.colTypes(types);
						for(int i=1;i<lines.size();i++)
							builder.addRow(trim(lines.get(i)));
						
						data.put(configObject.getKey(), builder.build());
					}
				} catch(IOException ioe) {
					context.getLog().warn("Error reading static CSV data.", ioe);
				}
				break;
			}
		} else {
			if(configObject == null){
				context.getLog().warnf("Report config is null.");
			} else {
				context.getLog().warnf("Static datasource Data Key \"%s\" invalid. It must begin with a letter and contain only letters, numbers, spaces and underscores.",
						configObject.getKey());
			}
		}
		
	}
	
	/**
	 * Trims each cell in place and returns the same array, so the caller's row is modified.
	 */
	private String[] trim(String[] input) {
		for(int i=0;i<input.length;i++) {
			input[i] = input[i].trim();
		}
		return input;
	}
	
	/**
	 * Builds a dataset from the inherited names, types and rows fields. It promotes a column to
	 * Double only when every value in that column parses as a double.
	 */
	protected class NumberConvertingDatasetBuilder extends DatasetBuilder {

		@SuppressWarnings("unchecked")
		@Override
		public Dataset build() {
			checkConfig();
	
			int colCount = names.size(), rowCount = rows.size();
	
			// Preallocate [columns][rows] as per Dataset's expectations.
			Object[][] data = new Object[colCount][rowCount];
			Object[][] convertedData = new Object[colCount][rowCount];

			// With zero rows nothing can fail to parse, so every column of a header-only CSV ends
			// up typed Double.
			boolean[] isNumberColumn = new boolean[colCount];
			for (int i = 0; i < isNumberColumn.length; i++) {
				// Assume every column should be converted to Number by default
				isNumberColumn[i] = true;
			}
			for (int c = 0; c < colCount; c++) {

				for (int r = 0; r < rowCount; r++) {

					data[c][r] = rows.get(r).get(c);
					// Once a value fails to parse, the rest of that column is copied as-is without
					// further parse attempts.
					if(isNumberColumn[c]) {
						try {
							double numValue = Double.valueOf(data[c][r].toString());
							convertedData[c][r] = numValue;
						} catch(NumberFormatException e) {
							isNumberColumn[c] = false;
						}
					}
				}
			}
			// replace entire column with converted data if they can all be parsed to numbers
			for(int c=0;c<colCount;c++) {
				// For example, a column of "1" and "2.5" becomes 1.0 and 2.5, while "1" and "x"
				// stays as strings and its partly filled converted array is discarded.
				if(isNumberColumn[c]) {
					types.set(c, Double.class);
					data[c] = convertedData[c];
				}
			}

			return new BasicDataset(names, types, data);
		}
	}

	@Override
	public String getId() {
		return "com.ia.reporting.static-data-type";
	}
	
	
    /**
     * Walks every key of the object and converts nested values through wrap(). JSONObject.NULL
     * maps to null, which the caller then does not store.
     */
    public static Map toMap(JSONObject object) throws JSONException {
	    if (object == JSONObject.NULL) {
	        return null;
	    }
	    Map<String, Object> map = new HashMap<>();

	    Iterator<String> keysItr = object.keys();
	    while (keysItr.hasNext()) {
	        String key = keysItr.next();
	        Object value = wrap(object.get(key));

	        map.put(key, value);
	    }
	    return map;
	}

	public static List toList(JSONArray array) throws JSONException {
	    List<Object> list = new ArrayList<>();

	   for (int i = 0; i < array.length(); i++) {
	        Object value = wrap(array.get(i));

	       list.add(value);
	    }
	   return list;
	}

	/**
	 * Recursive step shared by toMap and toList: JSON null becomes Java null, nested arrays and
	 * objects are converted, and other values are returned unchanged.
	 */
	private static Object wrap(Object value) throws JSONException {
	    if (value == JSONObject.NULL) {
	        return null;
	    }
	    if (value instanceof JSONArray) {
	        return toList((JSONArray) value);
	    }

	    if (value instanceof JSONObject) {
	        return toMap((JSONObject) value);
	    }
	    return value; 
	}
}
