// Stand-in for the host designer's module hook base: the designer calls these on the module it
// loads; every method does nothing or answers "none" unless the module overrides it.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockableFrame;

import java.util.List;

import javax.swing.Icon;

public abstract class AbstractDesignerModuleHook {

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    public void shutdown() {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public String getResourceCategoryKey(ResourcePath resourcePath) {
        return null;
    }

    /** Called on every serializer the designer creates. */
    public void configureSerializer(XMLSerializer serializer) {
    }

    /** Called when the project is about to be saved, before the editors commit. */
    public void notifyProjectSaveStart(SaveContext save) {
    }

    public List<DockableFrame> getFrames() {
        return List.of();
    }

    public MenuBarMerge getModuleMenu() {
        return null;
    }

    public List<CommandBar> getModuleToolbars() {
        return List.of();
    }

    public Icon getModuleIcon() {
        return null;
    }

    public Icon getResourceIcon(ResourcePath resourcePath) {
        return null;
    }

    public String getResourceDisplayName(ResourcePath resourcePath) {
        return null;
    }
}
