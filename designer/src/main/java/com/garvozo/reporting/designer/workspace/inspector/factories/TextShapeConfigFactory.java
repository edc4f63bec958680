/*
 * Builds the inspector panel for a text shape: an editable copy of the shape's rich text in a
 * scroll pane, beside buttons that insert a data key or change bold, italic, underline,
 * superscript, subscript, font and color. The factory returns a new panel bound to one shape. The
 * panel mirrors its own selection into the main editor's text editor. Style changes go to its own
 * copy and to any other selected shapes passed through addMultipleSelection. Text reaches the
 * shape only through commitEdit and comes back through updateFromShape, while a shape listener
 * attached only while the panel is displayed keeps the text area background matched to the shape's
 * fill.
 */
package com.garvozo.reporting.designer.workspace.inspector.factories;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.popup.CloseButtonWrapper;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.FontChooser;
import com.garvozo.reporting.common.util.DataKeyUtils;
import com.garvozo.reporting.designer.api.ShapeConfigFactory;
import com.garvozo.reporting.designer.api.ShapeConfigPanel;
import com.garvozo.reporting.designer.workspace.ReportingResourceEditor;
import com.garvozo.reporting.designer.workspace.inspector.editors.DataKeyPopup;
import com.garvozo.rm.base.RMObject;
import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.editor.RMEditorTextEditor;
import com.garvozo.rm.graphics.RMColor;
import com.garvozo.rm.shape.RMShape;
import com.garvozo.rm.shape.RMTextShape;
import com.garvozo.rm.text.RMFont;
import com.garvozo.rm.text.RMTextArea;
import com.garvozo.rm.text.RMTextEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class TextShapeConfigFactory implements ShapeConfigFactory {

	/**
	 * Each call builds a fresh panel, so no state is shared between shapes.
	 */
	@Override
	public ShapeConfigPanel createConfigPanel(ReportingResourceEditor editor, RMShape shape) {
		return new TextShapeConfigPanel(shape, editor);
	}

	/**
	 * Selects which branch setFontAttribute takes; each toolbar button and the color model map to
	 * one value.
	 */
	public enum FontAttribute {
		BOLD, ITALIC, UNDERLINE, SUPERSCRIPT, SUBSCRIPT, COLOR, FONT
	}

	/**
	 * If the shape given is not an RMTextShape, shape stays null and no shape listener is made,
	 * but the buttons and text area are still built.
	 */
	public class TextShapeConfigPanel extends ShapeConfigPanel {

		private RMTextShape shape;
		/**
		 * Read by setFontAttribute without a null check, so addMultipleSelection must have been
		 * called before any style button or color change fires; every entry is cast to RMTextShape
		 * there.
		 */
		private List<RMObject> others;
		private final RMTextArea rmTextArea = new RMTextArea();
		/**
		 * True while setFontAttribute has temporarily selected all text; calls arriving in that
		 * window, including color-model events, are ignored.
		 */
		private boolean lockout = false;

		private JButton boldButton, italicButton, underlineButton, superscriptButton,
		                                    subscriptButton, helperButton, colorButton, fontButton;
		private JScrollPane scrollPane;

		private ColorSelectionModel colorPickerModel;
		private ColorPickerPanel colorPickerPanel;
		private JPopupMenu pickerPopup;

		private final LoggerEx log = LogUtil.getLogger("reporting.Designer");

		private PropertyChangeListener shapeListener;

		protected TextShapeConfigPanel(RMShape shape, ReportingResourceEditor editor){
			super(new MigLayout("ins 0"));
			if (shape instanceof RMTextShape){
				this.shape = (RMTextShape) shape;
				rmTextArea.setXString(this.shape.getXString());
				Color background = getShapeBackgroundColor();
				rmTextArea.setBackground(background);
				final RMEditor rmEditor = RMEditor.getMainEditor();
				// Copies the panel's selection into the main editor, skipping the call when both
				// already match so an echoed selection event does not set it again.
				rmTextArea.getTextEditor().addPropertyChangeListener(new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (evt.getPropertyName().equalsIgnoreCase("selection")
								&& rmEditor != null
								&& rmEditor.getTextEditor() != null
								&& !selectionIsSame(rmEditor.getTextEditor(), rmTextArea.getTextEditor())){
							int start = rmTextArea.getTextEditor().getSelStart();
							int end = rmTextArea.getTextEditor().getSelEnd();
							rmEditor.getTextEditor().setSel(start, end);
						}
					}
				});

				// Keeps the text area background in step when the shape's fill or color changes
				// while the panel is showing.
				shapeListener = new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if (rmTextArea != null
								&& (evt.getPropertyName().equalsIgnoreCase("fill")
										|| evt.getPropertyName().equalsIgnoreCase("color"))) {
							rmTextArea.setBackground(getShapeBackgroundColor());
						}
					}
				};
			} else {
				LogUtil.getLogger("reporting.Designer.TextShapeConfigPanel").debug("TextShapeConfigPanel did not receive RMTextShape.");
			}
			initGui(editor);
		}



		@Override
		public void addNotify() {
			super.addNotify();
			if (shapeListener != null) {
				// Attaching only while displayed means a removed panel stops reacting to the
				// shape; a null listener marks a non-text shape.
				shape.addPropertyChangeListener(shapeListener);
			}
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			if (shapeListener != null) {
				shape.removePropertyChangeListener(shapeListener);
			}
		}

		private void initGui(ReportingResourceEditor  editor){
			initComponents(editor);
			// The text pane spans two columns and eight rows, and each button wraps to the next
			// row to its right; pushy gives the last row the spare height and ay0% keeps the color
			// button at its top.
			add(scrollPane, "grow, pushx, spanx 2, spany 8");
			add(helperButton, "wrap");
			add(fontButton, "wrap");
			add(boldButton, "wrap");
			add(italicButton, "wrap");
			add(underlineButton, "wrap");
			add(superscriptButton, "wrap");
			add(subscriptButton, "wrap");
			add(colorButton, "skip, pushy, ay0%, wrap");

			revalidate();
		}

		public void addMultipleSelection(List<RMObject> otherObjects){
			others = otherObjects;
		}

		public RMTextArea getRmTextArea() {
			return rmTextArea;
		}

		public JButton getHelperButton() {
			return helperButton;
		}

		private void initComponents(final ReportingResourceEditor editor){

			boldButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.BoldFont"),
											VectorIcons.get("text-bold")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					setFontAttribute(FontAttribute.BOLD);
				}
			});

			italicButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.ItalicFont"),
											VectorIcons.get("text-italic")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					setFontAttribute(FontAttribute.ITALIC);
				}
			});

			underlineButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.UnderlineFont"),
											VectorIcons.get("text-underline")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					setFontAttribute(FontAttribute.UNDERLINE);
				}
			});

			superscriptButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.SuperscriptFont"),
											VectorIcons.get("text-superscript")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					setFontAttribute(FontAttribute.SUPERSCRIPT);
				}
			});

			subscriptButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.SubscriptFont"),
											VectorIcons.get("text-subscript")){
				@Override
				public void actionPerformed(ActionEvent e) {
						setFontAttribute(FontAttribute.SUBSCRIPT);
				}
			});

			helperButton = new JideToolbarButton(VectorIcons.get("search"),
                    BundleUtil.i18n("reporting.Inspector.KepMapEditor.InsertKey"));
			// The popup is built around helperButton and not kept in a field; a chosen key is
			// wrapped by DataKeyUtils.getKey and replaces the text area's current selection.
			new DataKeyPopup(editor, shape, helperButton) {
				@Override
				protected void onKeySelected(String key) {
					insertAtSelection(DataKeyUtils.getKey(key));
				}
			};

			colorButton = new JideToolbarButton(VectorIcons.get("select-color"),
                    BundleUtil.i18n("reporting.Actions.Color"));

			fontButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("reporting.Actions.Font"),
											VectorIcons.get("text-formatting")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					setFontAttribute(FontAttribute.FONT);
				}
			});

			colorPickerModel = new DefaultColorSelectionModel();
			colorPickerModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Skips color events raised while setFontAttribute holds its temporary
					// select-all.
					if (!lockout) {
						setFontAttribute(FontAttribute.COLOR);
					}
				}
			});
			colorPickerPanel = new ColorPickerPanel(colorPickerModel);
			// Fixes the picker width at 250 pixels while keeping its own preferred height.
			colorPickerPanel.setPreferredSize(new Dimension(250, colorPickerPanel.getPreferredSize().height));
			CloseButtonWrapper wrapper = new CloseButtonWrapper(
					colorPickerPanel, new Insets(5, 0, 0, 5), new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pickerPopup.setVisible(false);
				}
			});
			pickerPopup = new JPopupMenu();
			pickerPopup.setLayout(new BorderLayout());
			pickerPopup.add(wrapper, BorderLayout.CENTER);
			// colorButton has no action of its own; the popup bound here is how colors are picked.
			JPopupMenuHelper.bind(colorButton, pickerPopup);

			rmTextArea.setLineWrap(true);
			scrollPane = new JScrollPane(rmTextArea);
		}

		@Nonnull
		private boolean selectionIsSame(@Nonnull final RMEditorTextEditor editor1, @Nonnull final RMTextEditor editor2){
			final int editor1Start = editor1.getSelStart();
			final int editor1End = editor1.getSelEnd();
			final int editor2Start = editor2.getSelStart();
			final int editor2End = editor2.getSelEnd();
			return editor1Start == editor2Start
					 && editor1End == editor2End;
		}

		private void insertAtSelection(String key){
			rmTextArea.getTextEditor().replace(key);
		}

		/**
		 * With no selection, such as a caret where start equals end at 4, or with other shapes
		 * selected, the whole text is selected first so the change covers all of it, and
		 * afterwards the selection goes back to 4..4 and lockout is cleared. Each branch computes
		 * one new value from the editor's current state and pushes that same value to every other
		 * shape, so mixed shapes end up alike.
		 */
		private void setFontAttribute(@Nonnull final FontAttribute attribute){
			RMTextEditor textEditor = rmTextArea.getTextEditor();
			if (!lockout) {
				int start = textEditor.getSelStart();
				int end = textEditor.getSelEnd();
				boolean noSelection = (end <= start);
				if (noSelection || !others.isEmpty()) {
					lockout = true;
					textEditor.selectAll();
				}
				RMFont rmFont = textEditor.getFont();
				switch (attribute) {
					case BOLD:
						rmFont = rmFont.toggleStyle(Font.BOLD);
						textEditor.setFont(rmFont);
						for (RMObject other : others) {
							((RMTextShape) other).setFont(rmFont);
						}
						break;
					case ITALIC:
						rmFont = rmFont.toggleStyle(Font.ITALIC);
						textEditor.setFont(rmFont);
						for (RMObject other : others) {
							((RMTextShape) other).setFont(rmFont);
						}
						break;
					case UNDERLINE:
						// The new underline state comes from the editor's current state and is
						// then forced on every other shape rather than toggled per shape.
						boolean under = !textEditor.isUnderlined();
						textEditor.setUnderlined(under);
						for (RMObject other : others) {
							((RMTextShape) other).setUnderlined(under);
						}
						break;
					case SUBSCRIPT:
						textEditor.setSubscript();
						// The scripting value is read back after setSubscript so other shapes
						// receive exactly what the editor ended with, set on their whole XString.
						int subScript = textEditor.getInputStyle().getScripting();
						for (RMObject other : others) {
							((RMTextShape) other).getXString().setAttribute("Scripting", subScript);
						}
						break;
					case SUPERSCRIPT:
						textEditor.setSuperscript();
						int superScript = textEditor.getInputStyle().getScripting();
						for (RMObject other : others) {
							((RMTextShape) other).getXString().setAttribute("Scripting", superScript);
						}
						break;
					case COLOR:
						Color color = colorPickerModel.getSelectedColor();
						// A null selected color leaves every shape unchanged.
						if (color != null) {
							RMColor newColor = new RMColor(color);
							textEditor.setColor(newColor);
							for (RMObject other : others) {
								((RMTextShape) other).setTextColor(newColor);
							}
						}
						break;
					case FONT:
						// The chooser starts from the current font with bold and italic restored
						// from its name; a null result changes nothing.
						Font font = FontChooser.showFontChooser(this, getStyledFontFromEditor(rmFont));
						if (font != null) {
							RMFont newFont = new RMFont(font);
							textEditor.setFont(newFont);
							for (RMObject other : others) {
								((RMTextShape) other).setFont(newFont);
							}
						}
						break;
					default:
						log.debugf("Unknown FontAttribute %s in setFontAttribute", attribute);
				}
				// Mirrors the earlier condition, so lockout is cleared and the selection restored
				// only when they were changed above.
				if (noSelection || !others.isEmpty()) {
					textEditor.setSel(start, end);
					lockout = false;
				}
			}
		}

		/**
		 * RMFont.awt() is missing some basic font attributes, add them as well.
		 */
		private Font getStyledFontFromEditor(RMFont rmFont) {
			// Style comes from either the font's flags or its name, so a font named "Arial Bold
			// Italic" whose flags are plain becomes BOLD|ITALIC at the same size.
			Font font = rmFont.awt();
			int style = Font.PLAIN;
			if (font.isBold() || font.getName().contains("Bold")) {
				style = Font.BOLD;
			}
			if (font.isItalic() || font.getName().contains("Italic")) {
				style |= Font.ITALIC;
			}
			return new Font(font.getName(), style, font.getSize());
		}

		private Color getShapeBackgroundColor() {
			// Unfilled shapes and a missing shape give white; a filled shape with no color gives
			// null, which is passed straight to setBackground.
			if (null != shape && shape.isUseFill()) {
				RMColor color = shape.getColor();
				if (null == color) {
					return null;
				}
				return shape.getColor().awt();

			} else {
				return Color.white;
			}
		}

		@Override
		public void commitEdit() {
			if (null != shape) {
				// Until this runs, edits exist only in the panel's text area; with no text shape
				// nothing is written.
				shape.setXString(rmTextArea.getXString());
			}
		}

		@Override
		public void updateFromShape() {
			if (shape != null){
				// Replaces the area's text with the shape's, discarding edits not yet committed.
				rmTextArea.setXString(shape.getXString());
			}
		}

		@Override
		public String getTitleKey() {
			// Bundle key for the panel title.
			return "reporting.Inspector.Config.TextShape";
		}
	}
}
