// Stand-in for JIDE's commercial com.jidesoft.action: the manager of a window's command bars (the designer only passes it on).
package com.jidesoft.action;

public class DockableBarManager {
}
