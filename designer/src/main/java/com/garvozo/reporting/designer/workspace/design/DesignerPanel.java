/*
 * Hosts the visual report designer: it opens the report's page template in a shared RM editor pane
 * next to a shape palette, bound to the current sample data. A sample-data change listener
 * rebuilds that view when data finishes loading, while onActivate and onDeactivate attach and
 * detach editor listeners, the undo bridge, the toolbar, the menu and the zoom display.
 * commitChanges writes the edited document back to the report as a new PageTemplate without its
 * data source. Toolbar actions reach the editor through string keys mapped to commands, and static
 * helpers run clipboard and selection queries on the shared pane.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.ignition.designer.gui.ZoomableResourceEditor;
import com.garvozo.ignition.designer.model.UndoDelegateContext;
import com.garvozo.reporting.common.ReportingModule;
import com.garvozo.reporting.common.resource.PageTemplate;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.ReportingResourceWorkspace;
import com.garvozo.rm.base.RMDataSource;
import com.garvozo.rm.base.RMNumberFormat;
import com.garvozo.rm.base.RMTypes;
import com.garvozo.rm.base.RMUndoSet;
import com.garvozo.rm.base.RMUndoer;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.editor.RMEditorPane;
import com.garvozo.rm.editor.RMEditorShapes;
import com.garvozo.rm.shape.RMDocument;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.tool.RMPolygonShapeTool;
import com.garvozo.rm.tool.RMTool;
import com.garvozo.rm.viewer.RMViewer;
import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideSplitPane;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DesignerPanel extends AbstractEditorPanel implements ReportingResourceEditor.ReportSubEditor, ZoomableResourceEditor {

    /**
     * Property names under which this panel re-fires the editor's selection and super-selection
     * changes to its own listeners.
     */
    public static final String EDITOR_SELECTION_PROP = "EditorSelection";
    public static final String SUPER_SELECTION_PROP = "EditorSuperSelection";

    /**
     * Keys for rmToolMap; activateRMTool runs the command stored under one of these.
     */
    public static final String MONEY_FORMAT_TOOL = "money-format";
    public static final String PERCENT_FORMAT_TOOL = "percent-format";
    public static final String COMMA_FORMAT_TOOL = "comma-format";
    public static final String ADD_DECIMAL_TOOL = "decimal-format-add";
    public static final String REMOVE_DECIMAL_TOOL = "decimal-format-remove";

    public static final String BOLD_FONT_TOOL = "text-bold";
    public static final String UNDERLINE_FONT_TOOL = "text-underline";
    public static final String ITALIC_FONT_TOOL = "text-italic";

    public static final String ALIGN_TEXT_LEFT = "align-left";

    public static final String ALIGN_TEXT_RIGHT = "align-right";

    public static final String ALIGN_TEXT_CENTER = "align-center";

    public static final String ALIGN_JUSTIFIED = "align-justified";

    public static final String REDUCE_FONT_SIZE = "reduce-font";
    public static final String GROW_FONT_SIZE = "grow-font";

    private final SampleData sampleData;
	/**
	 * Kept in a field so dispose can unregister the same instance from sampleData.
	 */
	private final ChangeListener sampleDataListener;

	private final ReportResource report;
    private final ReportingResourceWorkspace workspace;

	private final ReportingPalette shapePalette;
    /**
     * Set from the shared pane by createEditor or initializeEditorPane and cleared to null by
     * onDeactivate, so each use checks for null first.
     */
    private RMEditorPane editorPane;
	private UndoBridge undoBridge;
    private ZoomIndicator zoomIndicator;
    private RMEditorPaneSplitter paneSplitter;

    /**
     * True only after createEditor has opened a document into the pane; onActivate clears it so
     * commitChanges saves nothing until the reloaded document is open.
     */
    private boolean documentLoaded = false;

	private LoggerEx log = ReportingModule.getLogger("DesignerPanel");

	public DesignerPanel(final ReportingResourceWorkspace workspace, SampleData sampleData, ReportResource report) {
		this.sampleData = sampleData;
		this.report = report;
		this.workspace = workspace;
		shapePalette = new ReportingPalette(workspace, this);
		zoomIndicator = new ZoomIndicator(this);

		initToolMap();
        // Runs on every sample data change but acts only while the panel is showing. While data is
        // loading, the loading view is passed to load. Once data is loaded, a fresh splitter is
        // built around a document bound to the new data, and then any sample data errors are
        // reported.
        sampleDataListener = e -> {
            if (isShowing()) {
                if (this.sampleData.isLoading()) {
                    load(loading);
                } else {
                    paneSplitter = createEditor(this.sampleData.getLoadedSampleData());
                    load(paneSplitter);
                    updateErrors(this.sampleData.getErrors());
                }
            }
        };

        sampleData.addChangeListener(sampleDataListener);
	}

	/**
	 * Releases the palette, the splitter's children, the tool commands and all editor listeners,
	 * then detaches from sample data and the status bar; after this, activateRMTool finds no
	 * commands.
	 */
	@Override
	public void dispose() {
		if(shapePalette != null) {
			shapePalette.dispose();
		}
		if(paneSplitter != null){
			paneSplitter.removeAll();
		}
        if(rmToolMap != null){
            rmToolMap.clear();
        }

		if (editorPane != null) {
		    RMEditor rmEditor = editorPane.getEditor();
		    rmEditor.removePropertyChangeListener("SelectedShapes",rmEditorSelectionListener);
            rmEditor.removePropertyChangeListener("SuperSelectedShape",rmEditorSuperSelectionListener);
            rmEditor.removePropertyChangeListener("selectedPage",pageChangeListener);
            editorPane.removePropertyChangeListener(zoomListener);
		}

		removeAll();

		sampleData.removeChangeListener(sampleDataListener);
        workspace.getContext().getStatusBar().removeDisplay(zoomIndicator);
    }

    /**
     * These static helpers act on the shared editor pane, not on one panel instance. With nothing
     * selected, allMatch returns true, so an empty selection counts as deletable.
     */
    public static boolean hasDeletableShapes(){
        return getSharedEditorPane().getEditor().getSelectedShapes().stream().allMatch(RMShape::isDeletable);
    }

    public static void doRMCopy(){
       getSharedEditorPane().getEditor().copy();
    }

    public static void doRMCut() {
        getSharedEditorPane().getEditor().cut();
    }

    public static void doRMPaste() {
        getSharedEditorPane().getEditor().paste();
    }

    public static void doRMDelete() {
        getSharedEditorPane().getEditor().delete();
    }

    /**
     * True when at least one shape is selected in the shared editor.
     */
    public static boolean isRMItemSelected(){
        return getSharedEditorPane().getEditor().getSelectedShapeCount() > 0;
    }

    /**
     * These listeners are held in fields so the same instances can be removed in onDeactivate and
     * dispose; the first two forward editor selection changes under this panel's property names.
     */
    private final PropertyChangeListener rmEditorSelectionListener = evt -> firePropertyChange(EDITOR_SELECTION_PROP,evt.getOldValue(),evt.getNewValue());
    private final PropertyChangeListener rmEditorSuperSelectionListener = evt -> firePropertyChange(SUPER_SELECTION_PROP,evt.getOldValue(),evt.getNewValue());
    /**
     * Switching pages drops an active polygon tool back to the select tool.
     */
    private final PropertyChangeListener pageChangeListener = evt -> deactivateShapeTool();
    /**
     * The pane reports other properties as well, so only ZoomFactor refreshes the indicator.
     */
    private final PropertyChangeListener zoomListener = evt -> {
        if(evt.getPropertyName().equals("ZoomFactor")) {
            zoomIndicator.updateLabel();
        }
    };

	/**
	 * Opens the report's template, or a new blank 612 by 792 document when the report has none,
	 * with the sample data as its data source. It returns a splitter holding the editor UI and the
	 * palette. On a first run the listeners are attached with force; when onActivate already
	 * fetched the pane, firstRun is false and initializeEditorPane adds nothing, so the listeners
	 * are not registered twice.
	 */
	private RMEditorPaneSplitter createEditor(SampleDataSchema sampleData) {
		boolean firstRun = editorPane == null;
		if(firstRun) {
			editorPane = getSharedEditorPane();
		}

		PageTemplate template = report.getTemplate();

		RMDocument document;
		if (template == null) {
			document = new RMDocument(612.0, 792.0);
		} else {
			document = template.getTemplate();
		}
		document.setDataSource(sampleData);

		editorPane.open(document);

		initializeEditorPane(firstRun);

		documentLoaded = true;

		// The previous bridge is removed from the undo manager and unsubscribed from its undoer
		// before a new one is bound to the editor that now holds the freshly opened document.
		if(undoBridge != null){
			UndoManager.getInstance().destroyContext(undoBridge);
			undoBridge.teardown();
		}
		 undoBridge = new UndoBridge(editorPane.getEditor());
		 UndoManager.getInstance().setSelectedContext(undoBridge);

		return new RMEditorPaneSplitter(editorPane);
	}

	/**
	 * Clears documentLoaded before asking sample data to update, so commitChanges does nothing
	 * until the editor is rebuilt. It then shows the toolbar and menu and reattaches editor
	 * listeners if onDeactivate cleared the pane. It also creates an undo bridge if none exists
	 * and seeds the zoom label, so a factor of 0.75 shows as 75.
	 */
	@Override
	public void onActivate() {
		documentLoaded = false;
		sampleData.update();
		((CommandBar)workspace.getToolbars().get(0)).setVisible(true);
		workspace.getDesignerMenu().setMenuEnabled(true);

		initializeEditorPane(false);
		if(undoBridge == null){
			undoBridge = new UndoBridge(editorPane.getEditor());
			UndoManager.getInstance().setSelectedContext(undoBridge);
		}
        workspace.getContext().getStatusBar().addDisplay(zoomIndicator);
        zoomIndicator.setLabelPercent(Math.round(editorPane.getViewer().getZoomFactor() * 100));
	}

	/**
	 * The polygon tool is ended before the listeners are removed. Nulling editorPane makes the
	 * next initializeEditorPane call reattach the listeners, and destroying the undo bridge makes
	 * onActivate build a new one.
	 */
	@Override
	public void onDeactivate() {
		if(editorPane != null) {
			deactivateShapeTool();
			editorPane.getEditor().removePropertyChangeListener("SelectedShapes",rmEditorSelectionListener);
			editorPane.getEditor().removePropertyChangeListener("SuperSelectedShape",rmEditorSuperSelectionListener);
            editorPane.getEditor().removePropertyChangeListener("selectedPage",pageChangeListener);
            editorPane.removePropertyChangeListener(zoomListener);

			editorPane = null;
		}

		if(undoBridge != null){
			UndoManager.getInstance().destroyContext(undoBridge);
			undoBridge.teardown();
			undoBridge = null;
		}
        ((CommandBar)workspace.getToolbars().get(0)).setVisible(false);
        workspace.getDesignerMenu().setMenuEnabled(false);
		workspace.getContext().getStatusBar().removeDisplay(zoomIndicator);
	}

	/**
	 * Only a polygon shape tool is ended and replaced by the select tool; other tools stay as they
	 * are.
	 */
	private void deactivateShapeTool() {
		if(editorPane != null) {
			RMTool tool = editorPane.getEditor().getCurrentTool();
			if(tool instanceof RMPolygonShapeTool) {
				tool.deactivateTool();
				editorPane.getEditor().setCurrentToolToSelectTool();
			}
		}
	}

	@Override
	public void commitChanges(ReportResource report) {
		// Nothing is saved unless a pane is attached and createEditor has opened a document since
		// the last activation.
		if(editorPane != null && documentLoaded) {
			try {
				// In-progress edits in the editor and in the inspector are flushed first so the
				// template snapshot includes them.
				editorPane.setEditing(true);
				editorPane.getEditor().flushEditingChanges();
				workspace.getInspectorFrame().commitEdit();
				RMDocument document = editorPane.getDocument();
				if (document != null) {
					// Temporarily remove the data source so it isn't saved with the report design
					RMDataSource savedDataSource = document.getDataSource();
					document.setDataSource(null);

					// Report design only
					report.setTemplate(new PageTemplate(document));

					// Put the data source back
					document.setDataSource(savedDataSource);
				}
			} catch(Exception e) {
				log.errorf("Unable to commit changes made to %s", report);
				ErrorUtil.showError(e);
			}
		}
	}

	/**
	 * Fetches the shared pane and adds the four listeners when no pane is held or when force is
	 * true; callers rely on this check to avoid registering the listeners twice.
	 */
	private void initializeEditorPane(boolean force) {
		if(editorPane == null || force) {
			editorPane = getSharedEditorPane();
			editorPane.getEditor().addPropertyChangeListener("SelectedShapes",rmEditorSelectionListener);
            editorPane.getEditor().addPropertyChangeListener("SuperSelectedShape",rmEditorSuperSelectionListener);
            editorPane.getEditor().addPropertyChangeListener("selectedPage",pageChangeListener);
            editorPane.addPropertyChangeListener(zoomListener);
        }
	}

	/**
	 * Horizontal split with the editor's UI on one side and the shape palette on the other.
	 */
	private class RMEditorPaneSplitter extends JideSplitPane {
		RMEditorPaneSplitter(RMEditorPane editor) {
			super(JSplitPane.HORIZONTAL_SPLIT);
			addPane(editor.getUI());
			addPane(shapePalette);
		}
	}

	/**
	 * Adapts the RM document's undoer to an UndoDelegateContext for UndoManager. It follows
	 * whichever undoer the editor's document currently owns and relays that undoer's change events
	 * as its own.
	 */
	private class UndoBridge extends AbstractChangeable implements UndoDelegateContext {

		private final RMEditor editor;
		private RMUndoer rmUndoer;

		private UndoBridge(RMEditor editor) {
			this.editor = editor;
		}

		/**
		 * Change events from the undoer are handed to EDTUtil.coalescingInvokeLater with one
		 * shared Runnable, which fires this bridge's own state change.
		 */
		private final ChangeListener listener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				EDTUtil.coalescingInvokeLater(relayEvent);
			}

			Runnable relayEvent = () -> fireStateChanged();
		};

		public void teardown() {
            setUndoer(null);
       	}

		/**
		 * Moves the listener from the old undoer to the new one; passing null only detaches it,
		 * which is how teardown works.
		 */
		private void setUndoer(RMUndoer undoer) {
			if (rmUndoer != null) {
				rmUndoer.removeChangeListener(listener);
			}
			rmUndoer = undoer;
			if (undoer != null) {
				undoer.addChangeListener(listener);
			}
		}

		/**
		 * Resolves the undoer on every call: the document's own undoer, or a new empty RMUndoer
		 * when there is no editor or no document. When it differs from the tracked one, the
		 * listener is moved onto it, so canUndo, undo and the descriptions always query the
		 * current document's history.
		 */
		private RMUndoer getUndoer() {
			RMUndoer undoer;
			if (editor == null || editor.getDocument() == null) {
				undoer = new RMUndoer();
			} else {
				undoer = editor.getDocument().getUndoer();
			}
			if (!Objects.equal(rmUndoer, undoer)) {
				setUndoer(undoer);
			}
			return undoer;
		}

		@Override
		public boolean canUndo() {
			return getUndoer().hasUndos();
		}

		@Override
		public boolean canRedo() {
			return getUndoer().hasRedos();
		}

		@Override
		public void undo() {
			ReportingResourceEditor.ReportSubEditor editorPanel = workspace.getSelectedEditor().getSelectedPanel();
			if(editorPanel instanceof DesignerPanel){
				RMTool tool = AbstractEditorPanel.getSharedEditorPane().getEditor().getCurrentTool();
				if(tool instanceof RMPolygonShapeTool){
					tool.deactivateTool();
				}
			}
			getUndoer().undo();
			AbstractEditorPanel.getSharedEditorPane().getEditor().setSelectedShape(AbstractEditorPanel.getSharedEditorPane().getEditor().getSelectedPage());
		}

		@Override
		public void redo() {
			getUndoer().redo();
		}

		/**
		 * Returns an empty string when there is nothing to undo; getRedoDescription does the same
		 * for redo.
		 */
		@Override
		public String getUndoDescription() {
			RMUndoSet last = getUndoer().getUndoSetLast();
			return last == null ? "" : last.getFullUndoTitle();
		}

		@Override
		public String getRedoDescription() {
			RMUndoSet last = getUndoer().getRedoSetLast();
			return last == null ? "" : last.getFullRedoTitle();
		}
	}

	/**
	 * A command bound to a toolbar key in rmToolMap.
	 */
	@FunctionalInterface
	interface RMCommand {
		void runRMCommand();
	}

	Map<String, RMCommand> rmToolMap = new HashMap<>(0);

    /**
     * Runs the command that initToolMap stored under toolKey against the shared editor.
     */
    public void activateRMTool(String toolKey){
        rmToolMap.get(toolKey).runRMCommand();
    }

	/**
	 * Fills rmToolMap once, from the constructor. Each command reads the shared pane when it runs,
	 * so it targets whichever document is open at that moment.
	 */
	private void initToolMap(){
        rmToolMap.put(ALIGN_TEXT_LEFT, ()-> RMEditorShapes.setAlignmentX(getSharedEditorPane().getEditor(), RMTypes.AlignX.Left));
        rmToolMap.put(ALIGN_TEXT_CENTER,()-> RMEditorShapes.setAlignmentX(getSharedEditorPane().getEditor(), RMTypes.AlignX.Center));
        rmToolMap.put(ALIGN_TEXT_RIGHT,()-> RMEditorShapes.setAlignmentX(getSharedEditorPane().getEditor(), RMTypes.AlignX.Right));
        rmToolMap.put(ALIGN_JUSTIFIED,()-> RMEditorShapes.setAlignmentX(getSharedEditorPane().getEditor(), RMTypes.AlignX.Full));

		// Adds one fraction digit and pins the maximum to the new minimum, so a minimum of 2
		// becomes 3 with a maximum of 3. The change is made on a clone of the format returned by
		// getFormat and is applied through setFormat; a selection without a number format is left
		// alone.
		rmToolMap.put(ADD_DECIMAL_TOOL, ()-> {
            if (RMEditorShapes.getFormat(getSharedEditorPane().getEditor()) instanceof RMNumberFormat) {
                RMNumberFormat format = (RMNumberFormat) RMEditorShapes.getFormat(getSharedEditorPane().getEditor());
                format = (RMNumberFormat) format.clone();

                format.setMinimumFractionDigits(format.getMinimumFractionDigits() + 1);
                format.setMaximumFractionDigits(format.getMinimumFractionDigits());

                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), format);
            }
        });
		// Mirrors the add command: a minimum of 3 becomes 2, and the maximum is set to 2.
		rmToolMap.put(REMOVE_DECIMAL_TOOL,()-> {
            if (RMEditorShapes.getFormat(getSharedEditorPane().getEditor()) instanceof RMNumberFormat) {
                RMNumberFormat format = (RMNumberFormat) RMEditorShapes.getFormat(getSharedEditorPane().getEditor());
                format = (RMNumberFormat) format.clone();


                format.setMinimumFractionDigits(format.getMinimumFractionDigits() - 1);
                format.setMaximumFractionDigits(format.getMinimumFractionDigits());
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), format);
            }
        });
		// With a number format, toggles the local currency symbol on a clone; otherwise applies
		// RMNumberFormat.CURRENCY.
		rmToolMap.put(MONEY_FORMAT_TOOL,()-> {
            if (RMEditorShapes.getFormat(getSharedEditorPane().getEditor()) instanceof RMNumberFormat) {
                RMNumberFormat format = (RMNumberFormat) RMEditorShapes.getFormat(getSharedEditorPane().getEditor());
                format = (RMNumberFormat) format.clone();
                format.setLocalCurrencySymbolUsed(!format.isLocalCurrencySymbolUsed());
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), format);
            } else {
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), RMNumberFormat.CURRENCY);
            }
        });
		// With a number format, toggles grouping on a clone; otherwise applies the pattern
		// #,##0.00.
		rmToolMap.put(COMMA_FORMAT_TOOL,()-> {
            if (RMEditorShapes.getFormat(getSharedEditorPane().getEditor()) instanceof RMNumberFormat) {
                RMNumberFormat format = (RMNumberFormat) RMEditorShapes.getFormat(getSharedEditorPane().getEditor());
                format = (RMNumberFormat) format.clone();
                format.setGroupingUsed(!format.isGroupingUsed());
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), format);
            } else {
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), new RMNumberFormat("#,##0.00"));
            }
        });
		// With a number format, toggles the percent symbol on a clone; otherwise applies the
		// pattern #,##0.00 %.
		rmToolMap.put(PERCENT_FORMAT_TOOL,()-> {
            if (RMEditorShapes.getFormat(getSharedEditorPane().getEditor()) instanceof RMNumberFormat) {
                RMNumberFormat format = (RMNumberFormat) RMEditorShapes.getFormat(getSharedEditorPane().getEditor());
                format = (RMNumberFormat) format.clone();
                format.setPercentSymbolUsed(!format.isPercentSymbolUsed());
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), format);
            } else {
                RMEditorShapes.setFormat(getSharedEditorPane().getEditor(), new RMNumberFormat("#,##0.00 %"));
            }
        });

		// Steps by 1 for fonts under 16 and by 2 from 16 up, with the final argument true. Size 12
		// passes 1f and size 16 passes 2f, while reduce passes -1f and -2f for the same sizes.
		rmToolMap.put(GROW_FONT_SIZE,()-> RMEditorShapes.setFontSize(getSharedEditorPane().getEditor(), RMEditorShapes.getFont(getSharedEditorPane().getEditor()).getSize() < 16 ? 1f : 2f, true));
		rmToolMap.put(REDUCE_FONT_SIZE,()-> RMEditorShapes.setFontSize(getSharedEditorPane().getEditor(), RMEditorShapes.getFont(getSharedEditorPane().getEditor()).getSize() < 16 ? -1f : -2f, true));

		// Bold and italic toggle from the current font's state; underline is left entirely to
		// setUnderlined.
		rmToolMap.put(BOLD_FONT_TOOL,()-> RMEditorShapes.setFontBold(getSharedEditorPane().getEditor(), !RMEditorShapes.getFont(getSharedEditorPane().getEditor()).isBold()));
		rmToolMap.put(UNDERLINE_FONT_TOOL,()-> RMEditorShapes.setUnderlined(getSharedEditorPane().getEditor()));
		rmToolMap.put(ITALIC_FONT_TOOL,()-> RMEditorShapes.setFontItalic(getSharedEditorPane().getEditor(), !RMEditorShapes.getFont(getSharedEditorPane().getEditor()).isItalic()));
	}

    /**
     * Converts a percentage to a zoom factor, so 150 becomes 1.5; the call is ignored while no
     * pane is attached.
     */
    @Override
    public void setZoom(int percent) {
        if(editorPane != null){
            editorPane.getViewer().setZoomFactor(percent / 100f);
        }
    }

    @Override
    public void fitViewerToScreen() {
        if(editorPane != null){
            editorPane.getViewer().setZoomMode(RMViewer.ZoomMode.ZoomToFit);
        }
    }

    /**
     * Rounds the factor to a whole percent, so 1.234 gives 123, and returns 0 while no pane is
     * attached.
     */
    @Override
    public int getZoom() {
        int zoom = 0;
        if(editorPane != null){
            zoom = Math.round(editorPane.getViewer().getZoomFactor() * 100);
        }
        return zoom;
    }

    @Override
    public boolean isZoomingEnabled() {
        return true;
    }

    @Override
    public ZoomIndicator getZoomIndicator() {
        return zoomIndicator;
    }
}
