/*
 * Builds a split pane for editing a report's data: on the left a grouped list of parameters and
 * data sources with add, delete, up and down buttons, on the right a DataPanelEditor for the
 * selected row. DataListModel holds the items, and each add, remove or change it reports rebuilds
 * the report's data config through updateReportConfig. Selecting a row loads it into the editor,
 * while adds and moves reselect the affected row on a later event-thread turn. The list renderer
 * marks parameter names and data keys that are blank, reserved, duplicated or rejected by RMKey in
 * red with a tooltip.
 */
package com.garvozo.reporting.designer.workspace.data;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.SyntheticaSafeGroupList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.data.QueryReportDataObject;
import com.garvozo.reporting.common.data.ScriptReportDataObject;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.api.QueryConfigFactory;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.base.RMKey;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class DataPanel extends JideSplitPane implements ReportingResourceEditor.ReportSubEditor {
	private final ReportingResourceWorkspace workspace;
	
	private DataListModel listModel;
	private GroupList list;
	
	private DataPanelEditor editorPanel;

	private final ReportResource report;
	
	public DataPanel(ReportingResourceWorkspace workspace, ReportResource report) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.workspace = workspace;
		initComponents(report);
		initEvents();
		this.report = report;
	}

	private DesignerDataSourceRegistry registry() {
		return DesignerDataSourceRegistry.get(workspace.getContext());
	}
	
	@Override
	public void commitChanges(ReportResource report) {
		editorPanel.commit();
		report.setDataConfig(listModel.createDataConfig());
	}
	
	protected void initComponents(ReportResource report) {
		listModel = new DataListModel(report);
		list = new SyntheticaSafeGroupList(listModel);
		
		list.setGroupCellRenderer(new GroupCellRenderer());
		list.setGroupCellSelectable(false);
		list.setCellRenderer(new DataListCellRenderer());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// All three kinds of list change rebuild the whole data config on the report, then
		// relayout the panel.
		listModel.addListDataListener(new ListDataListener() {
			
			@Override
			public void intervalRemoved(ListDataEvent e) {
				updateReportConfig();
				revalidate();
			}
			
			@Override
			public void intervalAdded(ListDataEvent e) {
				updateReportConfig();
				revalidate();
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				updateReportConfig();
				revalidate();
			}
		});
		
		JPanel listPanel = new JPanel(new MigLayout("fill"));
		// The list spans the four button rows; the buttons share size group a so they are equally
		// sized, and pushy with ay 0% on the last one keeps the stack packed at the top.
		listPanel.add(new JScrollPane(list), "pushx, grow, spany 4");
		listPanel.add(new JideToolbarButton(addAction), "wrap, sg a");
		listPanel.add(new JideToolbarButton(deleteAction), "wrap, sg a");
		listPanel.add(new JideToolbarButton(upAction), "wrap, sg a");
		listPanel.add(new JideToolbarButton(downAction), "sg a, pushy, ay 0%");
		
		editorPanel = new DataPanelEditor(workspace, report, listModel);
	
		addPane(listPanel);
		addPane(editorPanel);
		
		setShowGripper(true);
		
		Later.setDividerLocation(this, 0, 200);
	}
	
	protected void initEvents() {
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped so the editor is swapped once per finished
				// selection, not for every index passed during a drag.
				if(!e.getValueIsAdjusting()) {
					// An empty selection gives index -1 and a null value, so the editor is
					// cleared.
					int index = list.getSelectedIndex();
					deleteAction.setEnabled(listModel.canDelete(index));
					upAction.setEnabled(listModel.canMoveUp(index));
					downAction.setEnabled(listModel.canMoveDown(index));
					
					Object value = list.getSelectedValue();
					
					if(value instanceof ReportParameter) {
						editorPanel.load((ReportParameter)value);
					}
					else if(value instanceof DataSourceConfig) {
						editorPanel.load((DataSourceConfig)value);
					}
					else {
						editorPanel.clear();
					}
				}
			}
		});
	}
	
	private Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The popup opens at the bottom-left corner of the button that fired the action.
			JComponent c = (JComponent) e.getSource();
			JPopupMenu menu = new NewPopupMenu();
			menu.show(c, 0, c.getHeight());
		}
	};
	
	private Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
		{
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// After deletion the same index is selected again later, so the row that moved into
			// that slot becomes the selection.
			final int selectedIndex = list.getSelectedIndex();
			listModel.delete(selectedIndex);
			if (selectedIndex < listModel.getSize() + 2) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						list.setSelectedIndex(selectedIndex);
					}
				});
			}
		}
	};

	private Action upAction = new BaseAction("Actions.Up", JideToolbarButton.MOVE_UP_ICON) {
		{
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			final int selectedIndex = list.getSelectedIndex();
			// moveUp returns false when nothing moved, and the selection is then left alone;
			// otherwise it follows the item, e.g. a row at index 3 is reselected at 2.
			if(listModel.moveUp(selectedIndex)) {
				EventQueue.invokeLater(() -> list.setSelectedIndex(selectedIndex - 1));
			}
		}
	};
	
	private Action downAction = new BaseAction("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON) {
		{
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			final int selectedIndex = list.getSelectedIndex();
			// Mirror of upAction: a successful move from index 3 reselects index 4.
			if(listModel.moveDown(selectedIndex)) {
				EventQueue.invokeLater(() -> list.setSelectedIndex(selectedIndex + 1));
			}
		}
	};
	
	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}
	
	@Override
	public void dispose() {
		// Clearing goes through swap, so the current sub-editor is committed and disposed before
		// the panel goes away.
		editorPanel.clear();
	}
	
	private void updateReportConfig() {
		// Same snapshot commitChanges writes, but without committing the editor first.
		report.setDataConfig(listModel.createDataConfig());
	}
	
	private class NewPopupMenu extends JPopupMenu {
		public NewPopupMenu() {
			add(newParameter);
			addSeparator();
			
			List<QueryTypeMenuItem> queryList = new ArrayList<>(4);
			List<DataSourceMenuItem> dsList = new ArrayList<>(2);
			
			// The query-type data source is never offered itself; it is expanded into one entry
			// per registered query type, and those entries come before the other data sources.
			for(DataSourceConfigFactory dataSource : registry().getDataSources()) {
				if("com.ia.reporting.query-type".equals(dataSource.getId())) {
					for(QueryConfigFactory factory : registry().getQueryTypes()) {
						queryList.add(new QueryTypeMenuItem(dataSource, factory));
					}
				}
				else {
					dsList.add(new DataSourceMenuItem(dataSource));
				}
			}
			
			// create menus
			for(QueryTypeMenuItem item : queryList) {
				add(item);
			}
			// Resulting menu: New Parameter, separator, query types, separator, other data
			// sources; this separator is added even when one of the groups is empty.
			addSeparator();
			for(DataSourceMenuItem item : dsList) {
				add(item);
			}
		}

		private Action newParameter = new AbstractAction(BundleUtil.i18n("reporting.Data.NewParameter")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// New parameters are String-typed with the localized default name; the index
				// returned by add is selected later so the editor loads the new row.
				ReportParameter parameter = new ReportParameter(BundleUtil.i18n("reporting.Data.NewParameterName"), String.class);
				final int index = listModel.add(parameter);
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						list.setSelectedIndex(index);
					}
				});
			}
		};
		
		private class QueryTypeMenuItem extends AbstractAction {
			private final DataSourceConfigFactory dsFactory;
			private final QueryConfigFactory qFactory;
			
			public QueryTypeMenuItem(DataSourceConfigFactory dsFactory, QueryConfigFactory qFactory) {
				super(qFactory.getDisplayName());
				putValue(SHORT_DESCRIPTION, qFactory.getTooltip());
				this.dsFactory = dsFactory;
				this.qFactory = qFactory;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each query entry creates a data object holding one sub-query, seeded with the
				// query type's default data key and a fresh config, stored under the query-type
				// data source's id.
				QueryReportDataObject.SubQuery query = new QueryReportDataObject.SubQuery();
				query.setDataKey(qFactory.getDefaultDataKey());
				query.setQueryConfig(qFactory.newConfigObject());
				DataSourceConfig config = new DataSourceConfig(dsFactory.getId(), new QueryReportDataObject(query));
				int index = listModel.add(config);
				Later.select(list, index);
			}
			
			@Override
			public String toString() {
				return qFactory.getDisplayName();
			}
		}
		
		private class DataSourceMenuItem extends AbstractAction {
			private final DataSourceConfigFactory factory;
			
			public DataSourceMenuItem(DataSourceConfigFactory factory) {
				super(factory.getDisplayName(), factory.getSmallIcon());
				this.factory = factory;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				DataSourceConfig config = new DataSourceConfig(factory.getId(), factory.newConfigObject());
				int index = listModel.add(config);
				Later.select(list, index);
			}
		}
	}
	
	private class DataListCellRenderer extends DefaultListCellRenderer {
		private static final String HTML = "<html>";
		private static final String RED = "<font color=\"red\">";
		private static final String ITALIC = "<i>";
		private static final String MISSING = "missing";
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// One renderer component paints every row, so each branch below sets the tooltip
			// explicitly rather than carrying it over from the row painted before.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if(value instanceof ReportParameter) {
				String name = ((ReportParameter)value).getName();
				// The name Report is checked before the blank, duplicate and syntax checks, so it
				// gets its own tooltip.
				if (name.equals("Report")) {
					setToolTipText(BundleUtil.i18n("reporting.Data.ReportParameterName"));
					setForeground(Color.RED);
				}
				else if(StringUtils.isBlank(name)) {
					// A blank name is shown as red italic HTML text so the row stays visible and
					// clickable.
					name = HTML+RED+ITALIC+MISSING;
					setToolTipText(BundleUtil.i18n("reporting.Data.ReportParameterMissing"));
				}
				else if(!isUniqueDataKey(value)) {
					setToolTipText(BundleUtil.i18n("reporting.Data.DuplicateParameterName"));
					setForeground(Color.RED);
				}
				else if(!isValidDataKey(value)) {
					setToolTipText(BundleUtil.i18n("reporting.Data.InvalidParameterName"));
					setForeground(Color.RED);
				}
				else {
					setToolTipText(null);
					setForeground(Color.BLACK);
				}
				setText(name);
			}
			
			// Data-source rows are numbered from 1 within their group: with 2 parameters the first
			// data source sits at list index 4 and is shown as 4 - 2 - 1 = 1.
			int pcount = listModel.parameters.size();
			
			if(value instanceof DataSourceConfig) {
				DataSourceConfig config = (DataSourceConfig) value;

				String datasourceDisplayName;
				String id = config.getDataSourceId();
				Optional<DataSourceConfigFactory> datasource = registry().findDataSource(id);
				
				String dataKey = getDatasourceKey(config);
				
				if(datasource.isPresent()) {
					// Script sources are labelled by their script name, other sources by their
					// data key when one exists, and an unregistered id is shown as the raw id.
					if (config.getConfigObject() instanceof ScriptReportDataObject) {
						ScriptReportDataObject scriptConfig = (ScriptReportDataObject) config.getConfigObject();
						if (StringUtils.isBlank(scriptConfig.getName()))
							datasourceDisplayName = datasource.get().getDisplayName();
						else
							datasourceDisplayName = datasource.get().getDisplayName() + " - " + scriptConfig.getName();
					}
					else if(StringUtils.isNotBlank(dataKey))
						datasourceDisplayName = datasource.get().getDisplayName() + " - " + getDatasourceKey(config);
					else
						datasourceDisplayName = datasource.get().getDisplayName();
				}
				else {
					datasourceDisplayName = id;
				}
				
				// the parameter group header, the parameters and the datasource group header precede the datasources
				setText(String.format("%d %s", (index - pcount - 1), datasourceDisplayName));
				
				// A null key means the factory is unregistered or reports no key for this config,
				// and is shown as normal rather than as an error.
				if(dataKey == null) {
					setToolTipText(null);
					setForeground(Color.BLACK);	
				}
				else if (dataKey.equals("Report")) {
					setToolTipText(BundleUtil.i18n("reporting.Data.ReportKey"));
					setForeground(Color.RED);
				}
				else if(StringUtils.isBlank(dataKey)) {
					setToolTipText(BundleUtil.i18n("reporting.Data.MissingKey"));
					setForeground(Color.RED);
				}
				else if(!isUniqueDataKey(value)) {
					setToolTipText(BundleUtil.i18n("reporting.Data.DuplicateKey"));
					setForeground(Color.RED);
				}
				else if(!isValidDataKey(value)) {
					setToolTipText(BundleUtil.i18n("reporting.Data.InvalidKey"));
					setForeground(Color.RED);
				}
				else {
					setToolTipText(null);
					setForeground(Color.BLACK);
				}
			}
			return this;
		}
		
		/**
		 * Returns null when the id is not registered or the factory yields no key; otherwise the
		 * key's string form.
		 */
		private String getDatasourceKey(DataSourceConfig config) {
			String id = config.getDataSourceId();
			Optional<DataSourceConfigFactory> dataSourceFactory = registry().findDataSource(id);
			if (!dataSourceFactory.isPresent())
				return null;
			Optional configDatakey = dataSourceFactory.get().getDataKeyForConfigObject(config.getConfigObject());
			return configDatakey.isPresent() ? configDatakey.get().toString() : null;
		}

		private boolean isValidDataKey(Object value) {
			// Parameters are checked by name and data sources by their factory key; anything else
			// counts as invalid.
			if (value instanceof DataSourceConfig) {
				DataSourceConfig config = (DataSourceConfig) value;
				return RMKey.isKey(getDatasourceKey(config));
			}
			if (value instanceof ReportParameter)
				return RMKey.isKey(((ReportParameter) value).getName());
			
			return false;
		}
		
		/**
		 * Counts every parameter name and data-source key equal to this one, the item itself
		 * included, so one match is unique and two are a clash; e.g. a parameter and a query both
		 * keyed sales give 2. Report always clashes, and an item with no key always passes.
		 */
		private boolean isUniqueDataKey(Object value) {
			String datakey = null;
			int matchCount = 0;
			
			if (value instanceof ReportParameter)
				datakey = ((ReportParameter)value).getName();
			else if (value instanceof DataSourceConfig) {
				DataSourceConfig config = (DataSourceConfig) value;
				datakey = getDatasourceKey(config);
			}

			if (datakey == null)
				return true;
			if (datakey.equals("Report"))
				return false;
			
			for (ReportParameter reportParameter : listModel.parameters) {
				if (reportParameter.getName().equals(datakey))
					matchCount++;
			}
			
			for (DataSourceConfig config : listModel.dataSources) {
				String  configDataKey = getDatasourceKey(config);
				
				if (datakey.equals(configDataKey))
					matchCount++;
			}

			return matchCount < 2;
		}
	}
		
	private class GroupCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// The data-sources header gets 10 pixels of white above it, separating it from the
			// parameter rows.
			int hpad = (value == DataListModel.DATASOURCES ? 10 : 0); 
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Unselected headers use a fixed pale blue background and every header dark blue bold
			// text; the borders add the top gap, a light grey partial line and inner padding.
			setBackground(isSelected ? list.getSelectionBackground() : new Color(221, 231, 238));
			setForeground(new Color(0, 21, 110));
			setFont(getFont().deriveFont(Font.BOLD));
			setBorder(IgnitionSwingUtilities.compoundBorder(
					new MatteBorder(hpad, 0, 0, 0, Color.WHITE), 
					new PartialLineBorder(Color.LIGHT_GRAY, 1, 2),
					new EmptyBorder(2, 6, 2, 2)));
			return this;
		}
	}
}
