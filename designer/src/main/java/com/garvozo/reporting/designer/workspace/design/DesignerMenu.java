/*
 * Builds the designer's report menus and the Swing actions behind them, kept in one handler whose
 * actions are shared by the merged menu bar and any other caller of getHandler. Each action looks
 * up the current main editor when triggered and forwards a single command to it, doing nothing
 * when no editor exists. The enabled state of the whole set is switched together through
 * setMenuEnabled, which reacts only to a change from the last recorded state.
 */
package com.garvozo.reporting.designer.workspace.design;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.editor.RMEditorShapes;
import com.garvozo.rm.viewer.RMViewer;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenu;

public class DesignerMenu {

	public static final String ID = "reporting.designer.menu";

	public static final String SHAPES_MENU = ID + ".shapes";

	private MenuActionHandler handler;
	private MenuBarMerge menu;
	/**
	 * Last state applied by setMenuEnabled. It starts false, so the constructor's
	 * setMenuEnabled(false) call changes nothing.
	 */
	private boolean isEnabled = false;

	public DesignerMenu () {
		handler = new MenuActionHandler();
		menu = new MenuBarMerge(ID);
		initMenu();
		setMenuEnabled(isEnabled);
	}

	public MenuBarMerge getMenuMerge(){
		return menu;
	}

	public MenuActionHandler getHandler(){
		return handler;
	}

	/**
	 * Produces three levels: a shapes menu holding the shape actions plus two nested submenus
	 * (row/column alignment and same-size), and a separate pages menu that also carries the zoom
	 * actions.
	 */
	private void initMenu() {
		JMenuMerge shapesMenu = new JMenuMerge("reporting.shapes","reporting.Menu.Shapes.Name");

		shapesMenu.add(handler.group);
		shapesMenu.add(handler.ungroup);
		shapesMenu.add(handler.bringToFront);
		shapesMenu.add(handler.sendToBack);
		shapesMenu.add(handler.combinePaths);
		shapesMenu.add(handler.subtractPaths);
		shapesMenu.add(handler.convertToImage);

		menu.add(shapesMenu);

		JMenuMerge rowColMenu = new JMenuMerge("report.rowcolumn", "reporting.Menu.RowColumn.Name");

		rowColMenu.add(handler.makeRowTop);
		rowColMenu.add(handler.makeRowCenter);
		rowColMenu.add(handler.makeRowBottom);
		rowColMenu.add(handler.makeColLeft);
		rowColMenu.add(handler.makeColCenter);
		rowColMenu.add(handler.makeColRight);
		rowColMenu.add(handler.equalSpaceRow);
		rowColMenu.add(handler.equalSpaceCol);

		shapesMenu.add(rowColMenu);
		// A plain JMenu with text resolved directly from the bundle, unlike the merge menus, which
		// are built from an id and a bundle key.
		JMenu shapeSizeMenu = new JMenu(BundleUtil.get().getStringLenient("reporting.Menu.Shapes.makeSame.Name"));
		shapeSizeMenu.add(handler.makeSameSize);
		shapeSizeMenu.add(handler.makeSameHeight);
		shapeSizeMenu.add(handler.makeSameWidth);

		shapesMenu.add(shapeSizeMenu);

		JMenuMerge pagesMenu = new JMenuMerge("report.pages", "reporting.Menu.Pages.Name");

		pagesMenu.add(handler.addPage);
		pagesMenu.add(handler.addPreviousPage);
		pagesMenu.add(handler.removePage);

		pagesMenu.add(handler.zoomIn);
		pagesMenu.add(handler.zoomOut);
		pagesMenu.add(handler.zoomToItem);
		pagesMenu.add(handler.zoomToFit);

		menu.add(pagesMenu);
	}

	/**
	 * Holds one Action per menu entry, 25 in all; the menus and setMenuEnabled read these fields
	 * directly, so each must be set by initActions before either runs.
	 */
	public class MenuActionHandler {
		public Action group;
		public Action ungroup;
		public Action bringToFront;
		public Action sendToBack;
		public Action combinePaths;
		public Action subtractPaths;
		Action convertToImage;

		public Action makeRowTop;
		public Action makeRowCenter;
		public Action makeRowBottom;

		public Action makeColLeft;
		public Action makeColRight;
		public Action makeColCenter;

		public Action equalSpaceRow;
		public Action equalSpaceCol;

		Action makeSameSize;
		Action makeSameWidth;
		Action makeSameHeight;

		Action addPage;
		Action addPreviousPage;
		Action removePage;
		Action zoomIn;
		Action zoomOut;
		Action zoomToFit;
		Action zoomToItem;

		MenuActionHandler () {
			initActions();
			// At this point the outer handler field is still null because this constructor has not
			// returned. The call is harmless only because isEnabled already equals the argument,
			// so the body that reads handler is skipped.
			setMenuEnabled(isEnabled);
		}

		/**
		 * Base for every entry: it resolves the editor on each invocation rather than capturing
		 * one, so actions follow whichever editor is currently main. The two-argument constructor
		 * also attaches a vector icon looked up by key.
		 */
		protected abstract class ReportMenuAction extends BaseAction {
			ReportMenuAction(String bundleKey) {
				super(bundleKey);
			}
			ReportMenuAction(String bundleKey, String vectorKey) {
				super(bundleKey, VectorIcons.get(vectorKey));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				if(RMEditor.getMainEditor() != null)
					rmCommand(RMEditor.getMainEditor());
			}
			/**
			 * Receives the non-null main editor; implementations forward to a single editor or
			 * shape-utility call.
			 */
			public abstract void rmCommand(RMEditor e);
		}

		private void initActions(){

			group = new ReportMenuAction("reporting.Menu.Shapes.group", "group"){
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.groupShapes(e,null,null);
				}
			};
			ungroup = new ReportMenuAction("reporting.Menu.Shapes.ungroup", "ungroup"){
				@Override
				public void rmCommand(RMEditor e){
					RMEditorShapes.ungroupShapes(e);
				}
			};
			bringToFront = new ReportMenuAction("reporting.Menu.Shapes.bringToFront", "send-front"){
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.bringToFront(e);
				}
			};
			sendToBack = new ReportMenuAction("reporting.Menu.Shapes.sendToBack", "send-back"){
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.sendToBack(e);
				}
			};

			makeRowTop = new ReportMenuAction("reporting.Menu.RowColumn.makeRowTop", "align-top") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeRowTop(e);
				}
			};
			makeRowCenter = new ReportMenuAction("reporting.Menu.RowColumn.makeRowCenter", "align-horizontal") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeRowCenter(e);
				}
			};
			makeRowBottom = new ReportMenuAction("reporting.Menu.RowColumn.makeRowBottom", "align-bottom") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeRowBottom(e);
				}
			};
			makeColLeft = new ReportMenuAction("reporting.Menu.RowColumn.makeColLeft", "align-left") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeColumnLeft(e);
				}
			};
			makeColRight = new ReportMenuAction("reporting.Menu.RowColumn.makeColRight", "align-right") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeColumnRight(e);
				}
			};
			makeColCenter = new ReportMenuAction("reporting.Menu.RowColumn.makeColCenter", "align-vertical") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeColumnCenter(e);
				}
			};

			equalSpaceRow = new ReportMenuAction("reporting.Menu.RowColumn.equalRowSpacing", "align-row") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.equallySpaceRow(e);
				}
			};
			equalSpaceCol = new ReportMenuAction("reporting.Menu.RowColumn.equalColSpacing","align-column") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.equallySpaceColumn(e);
				}
			};

			makeSameSize = new ReportMenuAction("reporting.Menu.Shapes.makeSameSize") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeSameSize(e);
				}
			};
			makeSameHeight = new ReportMenuAction("reporting.Menu.Shapes.makeSameHeight") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeSameHeight(e);
				}
			};
			makeSameWidth = new ReportMenuAction("reporting.Menu.Shapes.makeSameWidth") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.makeSameWidth(e);
				}
			};
			combinePaths = new ReportMenuAction("reporting.Menu.Shapes.combinePaths", "shape-union") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.combinePaths(e);
				}
			};
			subtractPaths = new ReportMenuAction("reporting.Menu.Shapes.subtractPaths", "shape-difference") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.subtractPaths(e);
				}
			};
			convertToImage = new ReportMenuAction("reporting.Menu.Shapes.convertToImage") {
				@Override
				public void rmCommand(RMEditor e) {
					RMEditorShapes.convertToImage(e);
				}
			};

			addPage = new ReportMenuAction("reporting.Menu.Pages.addPage") {
				@Override
				public void rmCommand(RMEditor e) {
					e.addPage();
				}
			};
			addPreviousPage = new ReportMenuAction("reporting.Menu.Pages.addPagePrevious") {
				@Override
				public void rmCommand(RMEditor e) {
					e.addPagePrevious();
				}
			};
			removePage = new ReportMenuAction("reporting.Menu.Pages.removePage") {
				@Override
				public void rmCommand(RMEditor e) {
					e.removePage();
				}
			};
			zoomIn = new ReportMenuAction("reporting.Menu.Pages.zoomIn", "zoom-in") {
				@Override
				public void rmCommand(RMEditor e) {
					// Steps by a fixed 0.1, e.g. a factor of 1.0 becomes 1.1; this code applies no
					// upper bound.
					e.setZoomFactor(e.getZoomFactor() + 0.1f);
				}
			};
			zoomOut = new ReportMenuAction("reporting.Menu.Pages.zoomOut", "zoom-out") {
				@Override
				public void rmCommand(RMEditor e) {
					// Subtracts a fixed 0.1, e.g. 1.0 becomes 0.9; this code does not clamp the
					// result, so repeated use keeps lowering it.
					e.setZoomFactor(e.getZoomFactor() - 0.1f);
				}
			};
			zoomToFit = new ReportMenuAction("reporting.Menu.Pages.zoomToFit", "zoom-reset") {
				@Override
				public void rmCommand(RMEditor e) {
					// Switches to fit mode instead of setting a numeric factor.
					e.setZoomMode(RMViewer.ZoomMode.ZoomToFit);
				}
			};
			zoomToItem = new ReportMenuAction("reporting.Menu.Pages.zoomToItem") {
				@Override
				public void rmCommand(RMEditor e) {
					e.runZoomPanel();
				}
			};
		}

	}
	/**
	 * Package-visible toggle for the entire action set. It does nothing when the requested state
	 * matches isEnabled; otherwise it records the new state and applies it to all 25 action
	 * fields. An action added to the handler must also be added here, or it keeps its previous
	 * state.
	 */
	void setMenuEnabled(boolean enable){
		if(isEnabled != enable) {
				isEnabled = enable;
				handler.group.setEnabled(enable);
				handler.ungroup.setEnabled(enable);
				handler.bringToFront.setEnabled(enable);
				handler.sendToBack.setEnabled(enable);
				handler.makeRowTop.setEnabled(enable);
				handler.makeRowCenter.setEnabled(enable);
				handler.makeRowBottom.setEnabled(enable);
				handler.makeColLeft.setEnabled(enable);
				handler.makeColRight.setEnabled(enable);
				handler.makeColCenter.setEnabled(enable);
				handler.equalSpaceRow.setEnabled(enable);
				handler.equalSpaceCol.setEnabled(enable);
				handler.makeSameSize.setEnabled(enable);
				handler.makeSameWidth.setEnabled(enable);
				handler.makeSameHeight.setEnabled(enable);
				handler.combinePaths.setEnabled(enable);
				handler.subtractPaths.setEnabled(enable);
				handler.convertToImage.setEnabled(enable);

				handler.addPage.setEnabled(enable);
				handler.addPreviousPage.setEnabled(enable);
				handler.removePage.setEnabled(enable);
				handler.zoomIn.setEnabled(enable);
				handler.zoomOut.setEnabled(enable);
				handler.zoomToFit.setEnabled(enable);
				handler.zoomToItem.setEnabled(enable);
		}
	}
}
