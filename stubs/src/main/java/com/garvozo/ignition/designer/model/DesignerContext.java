// Stand-in for the host designer's context: what a designer module may reach of the designer.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.querybrowser.QueryBrowser;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionFunctionFactory;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.google.common.eventbus.EventBus;

import java.util.List;

import javax.swing.JFrame;

public interface DesignerContext {

    /** The project open in the designer. */
    DesignableProject getProject();

    /** A serializer that every module hook has configured. */
    XMLSerializer createSerializer();

    XMLDeserializer createDeserializer();

    /** The hook of a module by id (Vision and Perspective are present without a hook); null if absent. */
    Object getModule(String moduleId);

    /** Adds a package in which bean infos of components are looked up. */
    void addBeanInfoSearchPath(String packageName);

    /** The packages added by addBeanInfoSearchPath, in order. */
    List<String> getBeanInfoSearchPaths();

    /** Shows the workspace in the designer: project tree, editor tabs, frames, menu and toolbars. */
    void registerResourceWorkspace(TabbedResourceWorkspace workspace);

    ScriptManager getScriptManager();

    LicenseState getLicenseState(String moduleId);

    StatusBar getStatusBar();

    QueryBrowser getQueryBrowserPanel();

    ExpressionFunctionFactory getExpressionFunctionFactory();

    EventBus getUIEventBus();

    JFrame getFrame();
}
