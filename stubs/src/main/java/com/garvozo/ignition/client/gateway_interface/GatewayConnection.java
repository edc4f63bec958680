// Stand-in for the host client's connection to its gateway, here a gateway running in the same process (see
// install). An RPC proxy passes the arguments and the result of each call through a Java-serialization round trip
// (ProtoRpcSerializer), as over a wire, and calls the module hook's RPC implementation; an exception of the
// implementation reaches the caller as it was thrown. The platform's own RPC (module id "ignition": alarming,
// datasources, gateway information, user sources) is answered here from the gateway's context. Push notifications
// of the gateway's session manager go to the client's listeners (GatewayConnectionManager).
//
// Settings read by install(gateway, settings) (the gateway's settings file):
//   smtp.<profile>.host        an SMTP profile named <profile> exists
//   usersource.<name>.users    a user source named <name> exists
//   print.printers             the gateway's printer names (comma list; unset: this machine's print services)
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.impl.GatewayInfoRpc;
import com.garvozo.ignition.common.rpc.impl.UsersRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceMeta;
import com.garvozo.ignition.gateway.GatewayMain;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class GatewayConnection {

    /** The module id of the platform's own RPC. */
    public static final String PLATFORM_MODULE_ID = "ignition";

    private static volatile GatewayMain gateway;
    private static volatile Object platformRpc;
    private static final Map<String, GatewayRpcImplementation> implementations = new ConcurrentHashMap<>();
    private static final GatewaySessionManager.NotificationListener notificationListener =
        (scope, moduleId, type, payload) -> GatewayConnectionManager.getInstance().deliver(moduleId, type, payload);

    private GatewayConnection() {
    }

    /** Connects the client to the in-process gateway (no SMTP profile or user source names are known). */
    public static void install(GatewayMain gateway) {
        install(gateway, new Properties());
    }

    /** Connects the client to the in-process gateway started from these settings. */
    public static synchronized void install(GatewayMain gateway, Properties settings) {
        if (GatewayConnection.gateway != null) {
            GatewayConnection.gateway.getContext().getGatewaySessionManager()
                .removeNotificationListener(notificationListener);
        }
        implementations.clear();
        GatewayConnection.gateway = gateway;
        platformRpc = new PlatformRpc(gateway.getContext(), settings);
        gateway.getContext().getGatewaySessionManager().addNotificationListener(notificationListener);
    }

    static GatewayMain gateway() {
        GatewayMain g = gateway;
        if (g == null) {
            throw new IllegalStateException("The client is not connected to a gateway");
        }
        return g;
    }

    /** A proxy of the module's RPC interface. */
    public static <T> T getRpcInterface(ProtoRpcSerializer serializer, String moduleId, Class<T> iface) {
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "RPC proxy of " + iface.getName() + " (module " + moduleId + ")";
                    };
                }
                Object[] sent = args == null ? new Object[0] : (Object[]) serializer.decode(serializer.encode(args));
                Object result = invoke(implementation(moduleId, iface), method, sent);
                return result == null ? null : serializer.decode(serializer.encode(result));
            }));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object implementation(String moduleId, Class<?> iface) {
        gateway();
        Object target;
        if (PLATFORM_MODULE_ID.equals(moduleId)) {
            target = platformRpc;
        } else {
            GatewayRpcImplementation rpc = implementations.computeIfAbsent(moduleId, id -> {
                AbstractGatewayModuleHook hook = gateway().getContext().getModule(id);
                if (hook == null) {
                    throw new IllegalStateException("No module " + id + " is running on the gateway");
                }
                return hook.getRpcImplementation()
                    .orElseThrow(() -> new IllegalStateException("Module " + id + " offers no RPC"));
            });
            target = rpc.getInterface(iface);
        }
        if (!iface.isInstance(target)) {
            throw new IllegalStateException("Module " + moduleId + " offers no RPC interface " + iface.getName());
        }
        return target;
    }

    /** The platform's own RPC, answered from the gateway's context. */
    private static final class PlatformRpc implements AlarmingRpc, DatasourceRpc, GatewayInfoRpc, UsersRpc {

        private final GatewayContext context;
        private final Properties settings;

        PlatformRpc(GatewayContext context, Properties settings) {
            this.context = context;
            this.settings = settings;
        }

        @Override
        public List<String> getAlarmJournals() throws SQLException {
            return context.getAlarmManager().getAvailableJournalProfiles();
        }

        /** The user tables and views (not those of the INFORMATION_SCHEMA). */
        @Override
        public List<String> listTables(String datasource) throws SQLException {
            List<String> tables = new ArrayList<>();
            try (SRConnection connection = context.getDatasourceManager().getConnection(datasource);
                 ResultSet rs = connection.getConnection().getMetaData()
                     .getTables(null, null, "%", new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    if (!"INFORMATION_SCHEMA".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
                        tables.add(rs.getString("TABLE_NAME"));
                    }
                }
            }
            return tables;
        }

        @Override
        public List<ColumnMetaInfo> listColumns(String datasource, String table) throws SQLException {
            List<ColumnMetaInfo> columns = new ArrayList<>();
            try (SRConnection connection = context.getDatasourceManager().getConnection(datasource)) {
                DatabaseMetaData meta = connection.getConnection().getMetaData();
                Set<String> keys = new HashSet<>();
                try (ResultSet rs = meta.getPrimaryKeys(null, null, table)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (ResultSet rs = meta.getColumns(null, null, table, "%")) {
                    while (rs.next()) {
                        String name = rs.getString("COLUMN_NAME");
                        columns.add(new ColumnMetaInfo(name, rs.getString("TYPE_NAME"), keys.contains(name)));
                    }
                }
            }
            return columns;
        }

        @Override
        public List<String> getSmtpProfileNames() {
            return namesOf("smtp.", ".host");
        }

        @Override
        public List<String> getPrinterNames() {
            String printers = settings.getProperty("print.printers");
            if (printers != null) {
                return Arrays.stream(printers.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toList();
            }
            return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).map(PrintService::getName)
                .toList();
        }

        @Override
        public List<UserSourceMeta> getUserSources() {
            return namesOf("usersource.", ".users").stream().map(UserSourceMeta::new).toList();
        }

        @Override
        public List<String> getRoles(String userSource) {
            UserSourceProfile profile = context.getUserSourceManager().getProfile(userSource);
            Set<String> roles = new TreeSet<>();
            if (profile != null) {
                for (User user : profile.getUsers()) {
                    roles.addAll(user.getRoles());
                }
            }
            return new ArrayList<>(roles);
        }

        /** The <name> parts of the settings keys prefix<name>suffix, sorted. */
        private List<String> namesOf(String prefix, String suffix) {
            Set<String> names = new TreeSet<>();
            for (String key : settings.stringPropertyNames()) {
                if (key.startsWith(prefix) && key.endsWith(suffix) && key.length() > prefix.length() + suffix.length()) {
                    names.add(key.substring(prefix.length(), key.length() - suffix.length()));
                }
            }
            return new ArrayList<>(names);
        }
    }
}
