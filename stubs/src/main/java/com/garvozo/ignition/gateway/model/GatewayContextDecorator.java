// Stand-in for the host platform's GatewayContextDecorator: a context that hands every call on
// to another one; subclasses override what they change.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.db.NamedQueryManager;
import com.garvozo.ignition.gateway.mail.EmailProfileManager;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;
import com.google.common.eventbus.EventBus;

public class GatewayContextDecorator implements GatewayContext {

    private final GatewayContext delegate;

    public GatewayContextDecorator(GatewayContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public AbstractGatewayModuleHook getModule(String moduleId) {
        return delegate.getModule(moduleId);
    }

    @Override
    public ModuleManager getModuleManager() {
        return delegate.getModuleManager();
    }

    @Override
    public ProjectManager getProjectManager() {
        return delegate.getProjectManager();
    }

    @Override
    public XMLDeserializer createDeserializer() {
        return delegate.createDeserializer();
    }

    @Override
    public XMLSerializer createSerializer() {
        return delegate.createSerializer();
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return delegate.getSystemPropertiesManager();
    }

    @Override
    public EventBus getEventBus() {
        return delegate.getEventBus();
    }

    @Override
    public ScriptManager getScriptManager() {
        return delegate.getScriptManager();
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return delegate.getRedundancyManager();
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return delegate.getDatasourceManager();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return delegate.getNamedQueryManager();
    }

    @Override
    public AlarmManager getAlarmManager() {
        return delegate.getAlarmManager();
    }

    @Override
    public UserSourceManager getUserSourceManager() {
        return delegate.getUserSourceManager();
    }

    @Override
    public EmailProfileManager getEmailProfileManager() {
        return delegate.getEmailProfileManager();
    }

    @Override
    public AuditManager getAuditManager() {
        return delegate.getAuditManager();
    }

    @Override
    public GatewaySessionManager getGatewaySessionManager() {
        return delegate.getGatewaySessionManager();
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return delegate.getWebResourceManager();
    }

    @Override
    public EntityManager getEntityManager() {
        return delegate.getEntityManager();
    }
}
