// Stand-in for the host platform's gateway context: the services a module hook reaches.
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

public interface GatewayContext {

    /** The hook of the module with this id, or null. */
    AbstractGatewayModuleHook getModule(String moduleId);

    ModuleManager getModuleManager();

    ProjectManager getProjectManager();

    XMLDeserializer createDeserializer();

    XMLSerializer createSerializer();

    SystemPropertiesManager getSystemPropertiesManager();

    EventBus getEventBus();

    /** The gateway-wide script manager. */
    ScriptManager getScriptManager();

    RedundancyManager getRedundancyManager();

    DatasourceManager getDatasourceManager();

    NamedQueryManager getNamedQueryManager();

    AlarmManager getAlarmManager();

    UserSourceManager getUserSourceManager();

    EmailProfileManager getEmailProfileManager();

    AuditManager getAuditManager();

    GatewaySessionManager getGatewaySessionManager();

    WebResourceManager getWebResourceManager();

    EntityManager getEntityManager();
}
