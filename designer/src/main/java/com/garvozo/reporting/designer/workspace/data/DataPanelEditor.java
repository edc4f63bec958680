/*
 * Shows one editor at a time for the item picked in the data list: a parameter editor, a
 * data-source config panel found through the registry, or a centered placeholder label. Every
 * switch goes through swap, which detaches the outgoing sub-editor's listener, commits its edits
 * into its object, tells the list model that object changed, and only then disposes it. Live edits
 * reach the list by two paths, a CHANGE_PROP property change or a config panel's change event, and
 * both end in listModel.notifyUpdated.
 */
package com.garvozo.reporting.designer.workspace.data;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.ReportParameter;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.api.DataSourceConfigFactory;
import com.garvozo.reporting.designer.api.DataSourceConfigPanel;
import com.garvozo.reporting.designer.api.DesignerDataSourceRegistry;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DataPanelEditor extends JPanel {
	private final ReportingResourceWorkspace workspace;
	private final ReportResource report;
	private final DataListModel listModel;
	private final JLabel clearLabel;
	
	DataPanelEditor(ReportingResourceWorkspace workspace, ReportResource report, DataListModel listModel) {
		super(new BorderLayout());
		this.workspace = workspace;
		this.report = report;
		this.listModel = listModel;
	
		// Built once and reused by clear, so clearing never creates a new placeholder.
		clearLabel = new JLabel(BundleUtil.i18n("reporting.Data.NoEditor"));
		clearLabel.setHorizontalAlignment(JLabel.CENTER);
		clearLabel.setVerticalAlignment(JLabel.CENTER);
		
		// Starts in the empty state; swap's commit finds no sub-editor yet, so nothing is written.
		clear();
	}
	
	private DesignerDataSourceRegistry registry() {
		return DesignerDataSourceRegistry.get(workspace.getContext());
	}
	
	public void load(ReportParameter parameter) {
		swap(new ParameterEditorPanel(workspace, listModel, parameter));
	}
	
	public void load(DataSourceConfig datasource) {
		commit(); // the new sub-editor is built from the config, so a pending edit of it must be in first
		swap(new DataSourceCommittable(datasource));
	}
	
	public void clear() {
		swap(clearLabel);
	}
	
	/**
	 * Only child 0 is checked because swap always leaves a single child. The editor writes into
	 * its object before the model is notified, so listeners see the new state; with the label
	 * shown this does nothing.
	 */
	public void commit() {
		if(getComponentCount() > 0 && getComponent(0) instanceof DataPanelSubEditor) {
			DataPanelSubEditor editor = (DataPanelSubEditor) getComponent(0);
			editor.commit();
			listModel.notifyUpdated(editor.getEditingObject());
		}
	}
	
	private void swap(JComponent c) {
		DataPanelSubEditor oldEditor = null;
		
		if(getComponentCount() > 0 && getComponent(0) instanceof DataPanelSubEditor) {
			oldEditor = (DataPanelSubEditor) getComponent(0);
			oldEditor.removePropertyChangeListener(DataPanelSubEditor.CHANGE_PROP, changeListener);
		}
			
		// Must run while the old editor is still child 0; after removeAll there would be nothing
		// left to commit.
		commit();
		removeAll();
		add(c, BorderLayout.CENTER);
		revalidate();
		repaint();
		
		if (oldEditor != null) {
			oldEditor.dispose(); // dispose only after its changes have been committed
		}
			
		// Only sub-editors fire CHANGE_PROP, so the placeholder label gets no listener.
		if(c instanceof DataPanelSubEditor) {
			c.addPropertyChangeListener(DataPanelSubEditor.CHANGE_PROP, changeListener);
		}
	}
	

	private final PropertyChangeListener changeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			listModel.notifyUpdated(evt.getNewValue());
		}
		
	};
	
	static abstract class DataPanelSubEditor extends JPanel {
		static String CHANGE_PROP = "__changed";
		
		protected DataPanelSubEditor(LayoutManager manager) {
			super(manager);
		}
		
		protected void fireEditorChanged() {
			// A null old value makes the event always fire, because property change support drops
			// events whose old and new values are equal and non-null.
			firePropertyChange(CHANGE_PROP, null, getEditingObject());
		}
		
		public abstract void commit();
		
		public abstract Object getEditingObject();
		
		abstract void dispose();
	}
	
	private class DataSourceCommittable extends DataPanelSubEditor {
		private final DataSourceConfig datasourceConfig;
		private DataSourceConfigPanel configPanel;
		
		DataSourceCommittable(DataSourceConfig config) {
			super(new BorderLayout());
			this.datasourceConfig = config;
			
			// An unknown data-source id leaves configPanel null, which turns commit and dispose
			// into no-ops and shows a warning label instead.
			Optional<DataSourceConfigFactory> factory = registry().findDataSource(config.getDataSourceId());
			if(factory.isPresent()) {
				configPanel = factory.get().createConfigPanel(workspace.getContext(), report, config.getConfigObject());
				configPanel.addChangeListener(listener);
				add(configPanel, BorderLayout.CENTER);
			}
			else {
				JLabel unk = new JLabel(BundleUtil.i18n("reporting.Data.NoDataType", config.getDataSourceId()));
				unk.setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
				unk.setHorizontalAlignment(JLabel.CENTER);
				unk.setVerticalAlignment(JLabel.CENTER);
				add(unk, BorderLayout.CENTER);
			}
		}

		@Override
		public void commit() {
			if(configPanel != null)
				datasourceConfig.setConfigObject(configPanel.getConfigObject());
		}
		
		@Override
		void dispose() {
			if(configPanel != null) {
				configPanel.removeChangeListener(listener);
				configPanel.dispose();
			}
		}

		@Override
		public Object getEditingObject() {
			return datasourceConfig; 
		}
		
		/**
		 * Each panel change is committed at once, so the config stays current even if the user
		 * never leaves this item.
		 */
		private final ChangeListener listener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				commit();
				listModel.notifyUpdated(getEditingObject());
			}
			
		};
	}
}
