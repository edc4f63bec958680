// Stand-in for JIDE's commercial com.jidesoft.docking: a dockable frame, a panel with a key, titles, icon and content.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel that a docking manager places by its key. The init mode, side, index and side title are taken but not
 * used (the stand-in's docking is a tab pane); the titles are shown on its title bar and tab.
 */
public class DockableFrame extends JPanel {
    private final String key;
    private final Icon frameIcon;
    private String title;
    private String tabTitle;
    private Container contentPane = new JPanel();

    public DockableFrame(String key, Icon frameIcon) {
        super(new BorderLayout());
        this.key = key;
        this.frameIcon = frameIcon;
        this.title = key;
        add(contentPane, BorderLayout.CENTER);
    }

    public String getKey() {
        return key;
    }

    public Icon getFrameIcon() {
        return frameIcon;
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        remove(this.contentPane);
        this.contentPane = contentPane;
        add(contentPane, BorderLayout.CENTER);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTabTitle() {
        return tabTitle != null ? tabTitle : title;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public void setSideTitle(String sideTitle) {
    }

    public void setInitMode(int initMode) {
    }

    public void setInitSide(int initSide) {
    }

    public void setInitIndex(int initIndex) {
    }

    /** Lets go of the content; the frame is not used afterwards. */
    public void dispose() {
        removeAll();
    }
}
