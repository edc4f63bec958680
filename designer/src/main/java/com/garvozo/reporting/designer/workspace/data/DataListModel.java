/*
 * Holds working copies of a report's parameters and data sources and presents them to a groupable
 * list as one flat sequence, parameters first and then data sources. The constructor copies the
 * report's lists, editing calls change those copies and fire list events, and createDataConfig
 * copies them back out into a new configuration. Edit methods take a row index in which each group
 * has a header row, while getElementAt, getGroupAt and the fired events use flat element indices.
 * Reusable action objects translate row indices into list positions and back.
 */
package com.garvozo.reporting.designer.workspace.data;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportDataConfiguration;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.jidesoft.list.AbstractGroupableListModel;

import java.util.ArrayList;
import java.util.List;

// A grouped list model for a report's parameters and data sources
class DataListModel extends AbstractGroupableListModel {
	

	/**
	 * Group labels resolved from the resource bundle; they serve as the group headers.
	 */
	static final String PARAMETERS  = BundleUtil.i18n("reporting.Data.Parameters", new Object[0]);
	static final String DATASOURCES = BundleUtil.i18n("reporting.Data.DataSources", new Object[0]);

	/**
	 * The order must match getGroupAt, which returns slot 0 for parameters and slot 1 for data
	 * sources.
	 */
	String[] groups = new String[] { PARAMETERS, DATASOURCES };
	List<ReportParameter> parameters;
	List<DataSourceConfig> dataSources;
	
	
	
	DataListModel(ReportResource report) {
		// A null report or a missing data config leaves both lists empty, so no later method has
		// to check for null.
		if (report != null && report.getDataConfig() != null) {
			ReportDataConfiguration data  = report.getDataConfig();
			parameters  = copyParams(data.getParameters());
			dataSources = copyDatasources(data.getDatasources());
		} else {
			parameters  = new ArrayList<ReportParameter>();
			dataSources = new ArrayList<DataSourceConfig>();
		}
	}
	
	// Creates an identical, but distinct copy of the parameters.
	private List<ReportParameter> copyParams(List<ReportParameter> list) {
		// A null source list yields an empty copy.
		List<ReportParameter> copy = new ArrayList<ReportParameter>((list == null) ? 0 : list.size());
		if (list != null) {
			for (ReportParameter p : list) {
				copy.add(new ReportParameter(p));
			}
		}
		return copy;
	}
	// Creates an identical, but distinct copy of the datasources.
	private List<DataSourceConfig> copyDatasources(List<DataSourceConfig> list) {
		List<DataSourceConfig> copy = new ArrayList<DataSourceConfig>((list == null) ? 0 : list.size());
		if (list != null) {
			for (DataSourceConfig d : list) {
				copy.add(new DataSourceConfig(d));
			}
		}
		return copy;
	}
	
	// Generates a report data configuration with distinct copies of the parameters
	// and datasources.
	public ReportDataConfiguration createDataConfig() {
		// The lists are copied again, so the returned configuration gets its own lists and item
		// objects rather than the model's.
		ReportDataConfiguration config = new ReportDataConfiguration();
		config.setParameters(copyParams(parameters));
		config.setDatasources(copyDatasources(dataSources));
		return config;
	}
	
	
	@Override
	public Object[] getGroups() {
		return groups;
	}
	
	public Object getGroupAt(int index) {
		// Uses a flat index. With 2 parameters, indices 0 and 1 give the parameters group and
		// index 2 onward gives data sources.
		return groups[(index <parameters.size() ? 0 :1)];
	}

	@Override
	public Object getElementAt(int index) {
		// Data sources follow the parameters. With 2 parameters, flat index 3 is data source 1.
		int pcount = parameters.size();
		return (index < pcount ? 
				parameters.get(index) : 
				dataSources.get(index-pcount));
	}

	@Override
	public int getSize() {
		return parameters.size()+dataSources.size();
	}

	public int add(ReportParameter parameter) {
		// The new parameter's flat index is the old parameter count. The return value adds 1 for
		// the parameters header row.
		int idx = parameters.size();
		parameters.add(parameter);
		fireIntervalAdded(this, idx, idx);
		return idx+1;
	}

	public int add(DataSourceConfig dataSource) {
		// Data sources sit after every parameter, so the flat index is the combined count. Adding
		// 2 skips both header rows: with 2 parameters and 3 sources it fires at 5 and returns 7,
		// which listAction maps to source 3.
		int idx = parameters.size()+dataSources.size();
		dataSources.add(dataSource);
		fireIntervalAdded(this, idx, idx);
		return idx+2;
	}

	
	public void delete(int index) {
		// A header row or an out-of-range row reaches onNeither, which returns null here, so
		// nothing is removed.
		listAction(index, new DataListModel.EitherListAction<Void>() {
			@Override
			protected Void onList(int index, List list) {
				list.remove(index);
				fireRemoved(index);
				return null;
			}
		});
	}
	
	public boolean moveUp(int index) {
		return listAction(index, moveUp);
	}
	
	public boolean moveDown(int index) {
		return listAction(index, moveDown);
	}
	
	public boolean canMoveDown(int index) {
		return listAction(index, moveDownChecker);
	}
	
	public boolean canMoveUp(int index) {
		return listAction(index, moveUpChecker);
	}
	
	public boolean canDelete(int index) {
		return listAction(index, deleteChecker);
	}
	
	
	
	
	private InnerListAction<Boolean> moveDown = new InnerListAction<Boolean>(false) {
		@Override
		public Boolean onParameters(int index) {
			// The last item has no slot below it, so it reports false. Moving is done as a remove
			// and then an insert, which fires two events.
			if (index < parameters.size()-1) {
				ReportParameter p = parameters.remove(index);
				fireRemoved(index);
				parameters.add(index+1, p);
				fireAdded(index+1);
				return true;
			} else return false;
		}

		@Override
		public Boolean onDatasources(int index) {
			if (index < dataSources.size()-1) {
				DataSourceConfig d = dataSources.remove(index);
				fireRemoved(index);
				dataSources.add(index+1,d);
				fireAdded(index+1);
				return true;
			} else return false;
		}
	};
	
	private InnerListAction<Boolean> moveUp = new InnerListAction<Boolean>(false) {
		public Boolean onParameters(int index) {
			// The first item in its own list cannot move up, even if the other group has items
			// above it.
			if (index > 0) {
				ReportParameter p = parameters.remove(index);
				fireRemoved(index);
				parameters.add(index-1, p);
				fireAdded(index-1);
				return true;
			} else return false;
		}

		public Boolean onDatasources(int index) {
			if (index > 0) {
				DataSourceConfig d = dataSources.remove(index);
				fireRemoved(index);
				dataSources.add(index-1,d);
				fireAdded(index-1);
				return true;
			} else return false;
		}
	};
	
	
	
	
	/**
	 * These checkers apply the same bounds as the move and delete actions but leave the lists
	 * unchanged.
	 */
	private EitherListAction<Boolean> moveDownChecker = new EitherListAction<Boolean>(false) {
		public Boolean onList(int index, List list) { return index < list.size()-1; }
	};
	
	private EitherListAction<Boolean> moveUpChecker = new EitherListAction<Boolean>(false) {
		public Boolean onList(int index, List list) { return index > 0; }
	};
	
	private EitherListAction<Boolean> deleteChecker = new EitherListAction<Boolean>(false) {
		public Boolean onList(int index, List list) { return index >= 0 && index < list.size(); }
	};
	
	
	
	
	// Maps an index (offset by one row per group) onto the parameters or the data sources list.
	private <T> T listAction(int index, InnerListAction<T> action) {
		int pcount = parameters.size();
		int dcount = dataSources.size();
		// Row 0 is the parameters header. With 2 parameters and 3 sources, rows 1-2 are parameters
		// 0-1, row 3 is the data-source header, and rows 4-6 are sources 0-2.
		if (index > 0 && index <=pcount) {
			action.setup(0);
			return action.onParameters(index-1);
			
		} else if (index > pcount+1 && index < pcount+2+dcount) {
			// The delta of pcount turns a data-source position back into a flat index for events.
			action.setup(pcount);
			return action.onDatasources(index-pcount-2);
		} else {
			// Header rows and out-of-range rows fall through here and get the action's default
			// value.
			return action.onNeither();
		}
	}
	
	
	
	
	
	
	
	
	
	private abstract class InnerListAction<T> {
		/**
		 * This offset is set by listAction before each call. The action instances are shared
		 * fields, so setup must run before onParameters or onDatasources.
		 */
		private int delta;
		private T defaultValue = null;

		protected InnerListAction() { this(null); }
		protected InnerListAction(T defaultValue) {this.defaultValue = defaultValue; }

		public void setup(int delta) {
			this.delta = delta;
		}

		public abstract T onParameters(int index);
		public abstract T onDatasources(int index);
		public T onNeither() {
			return defaultValue;
		}

		protected void fireAdded(int index) {
			// Adds delta so that a position inside one list becomes the model's flat index.
			fireIntervalAdded(DataListModel.this, index+delta, index+delta);
		}
		protected void fireRemoved(int index) {
			fireIntervalRemoved(DataListModel.this, index+delta, index+delta);
		}
	}
	
	
	/**
	 * Sends both groups to a single onList, for actions that treat the two lists the same way.
	 */
	private abstract class EitherListAction<T> extends InnerListAction<T> {
		public EitherListAction() {}
		public EitherListAction(T defaultValue) { super(defaultValue); }

		protected abstract T onList(int index, List list);

		public T onParameters(int index) {
			return onList(index, parameters);
		}
		public T onDatasources(int index) {
			return onList(index, dataSources);
		}
	}

	public void notifyUpdated(Object editingObject) {
		// Matching is by identity, and a change event fires for every flat index that holds the
		// edited object.
		for (int i=0; i< getSize(); i++) {
			if (editingObject == getElementAt(i)) {
				fireContentsChanged(this, i, i);
			}
		}
	}

}
