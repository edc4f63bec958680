/*
 * Drives the Perspective report viewer on the gateway. Changes to the component's source and
 * params props or the session's timeZoneId prop, explicit trigger events and report-update events
 * from the gateway event bus all gather the current source, parameters and zone into a request.
 * Each request passes through a 500 ms debouncer to executeReport, which registers a ReportFetch
 * in the fetchable cache and sends the returned URL to the client in a route-ready event. The PDF
 * is produced only when that URL is fetched, and ReportFetch reports back through the failure and
 * download callbacks. onStartup creates the subscriptions and listener that onShutdown removes, so
 * it must run first.
 */
package com.garvozo.reporting.gateway.perspective;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.Debouncer;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.reporting.gateway.ReportingGatewayHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ReportViewerModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.reporting.report-viewer";

    /**
     * One instance is kept so that onShutdown unregisters the same object that onStartup
     * registered on the event bus.
     */
    private final ReportUpdateListener reportUpdateListener = new ReportUpdateListener();
    private final String projectName;
    private PropertyTree.Subscription sourceSubscription;
    private PropertyTree.Subscription paramsSubscription;
    private PropertyTree.Subscription timeZoneSubscription;
    /**
     * Every request takes its zone from this field, which is set at startup and on timeZoneId
     * changes; it stays null when the session has no props tree.
     */
    private TimeZone timeZone;
    private final PerspectiveContext perspectiveContext;
    /**
     * Configured with a 500 ms delay on the Perspective scheduler and executor service, so a burst
     * of property changes can collapse into fewer executeReport calls.
     */
    private final Debouncer<ReportExecutionRequest> debouncer;

    public ReportViewerModelDelegate(Component component) {
        super(component);

        projectName = component.getSession().getProjectName();
        perspectiveContext = component.getSession().getPerspectiveContext();
        debouncer = Debouncer.debounce(this::executeReport)
            .setScheduler(perspectiveContext.getScheduler())
            .setExecutor(perspectiveContext.getExecutorService())
            .setDelay(500, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * For viewer-side requests the generating event goes out at once, before the debounce delay;
     * external requests skip it.
     */
    private void updateReport(String reportPath, Map<String, Object> parameters, TimeZone timeZone, Boolean external) {
        if (!external) {
            fireReportGenerationEvent();
        }
        debouncer.submit(new ReportExecutionRequest(reportPath, parameters, timeZone, external));
    }

    private void executeReport(ReportExecutionRequest input) {
        // When isRunning() is false the request is dropped: no fetchable is added and no route
        // event fires.
        if (isRunning()) {
            // Get the cache
            Session session = component.getSession();
            // This local reads the project name from the session again and shadows the field of
            // the same name.
            String projectName = session.getProjectName();
            FetchableCache fetchableCache = perspectiveContext.getFetchableCache();

            // Failure events are fired from within the session queue via session.queue#submit
            String url = fetchableCache.addFetchable(session, new ReportFetch(
                ReportingGatewayHook.get(session.getGatewayContext()),
                projectName,
                input.reportPath,
                input.parameters,
                input.timeZone,
                problem -> component.getSession().queue().submit(() -> fireReportFailed(problem)),
                new ReportDownloadListener()
            ));

            // The URL only names the cached fetch, and the report runs when the client requests
            // it, so a route-ready event says nothing about whether generation will succeed.
            if (input.external) {
                fireExternalRouteReadyEvent(url);
            } else {
                fireRouteReadyEvent(url);
            }
        }
    }

    private GatewayContext getContext() {
        return component.getSession().getGatewayContext();
    }

    @Override
    protected void onStartup() {
        // Lets ReportUpdateListener rerun the report when the shown report resource changes;
        // onShutdown undoes this.
        getContext().getEventBus().register(reportUpdateListener);

        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);

        // The zone comes from the session, not the component. Without a session props tree,
        // neither the zone read nor its subscription happens, which is why onShutdown checks
        // timeZoneSubscription for null.
        PropertyTree sessionProps = component.getSession().getPropertyTreeOf(PropertyType.props);
        if (sessionProps != null) {
            // A bad-quality or non-string timeZoneId falls back to the gateway default. For
            // example, "America/Chicago" gives that zone, while an unrecognized ID gives GMT.
            timeZone = sessionProps.read("timeZoneId")
                .filter(tz -> tz.getQuality().isGood() && tz.getValue() instanceof String)
                .map(tz -> TimeZone.getTimeZone((String) tz.getValue()))
                .orElseGet(TimeZone::getDefault);

            timeZoneSubscription = sessionProps.subscribe(
                "timeZoneId",
                EnumSet.allOf(Origin.class),
                this::onTimeZoneChanged
            );
        }

        // Only checked when assertions are enabled.
        assert props != null;
        sourceSubscription = props.subscribe("source", EnumSet.allOf(Origin.class), this::onSourceChanged);
        paramsSubscription = props.subscribe("params", EnumSet.allOf(Origin.class), this::onParamsChanged);

        // Runs once with the initial state; if source is blank or bad quality, nothing is
        // submitted until a subscription or trigger event fires.
        runReport(timeZone, false);
    }

    @Override
    protected void onShutdown() {
        getContext().getEventBus().unregister(reportUpdateListener);
        if (timeZoneSubscription != null) {
            timeZoneSubscription.unsubscribe();
        }
        // Both are assigned in onStartup, so shutdown relies on startup having run.
        sourceSubscription.unsubscribe();
        paramsSubscription.unsubscribe();
    }

    private void runReport(TimeZone timeZone, Boolean external) {
        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        // Source must be good quality and non-blank as a string, or runReport does nothing, not
        // even the generating event. Params default to an empty map when the prop cannot be read.
        props.read("source")
            .filter(source -> source.getQuality().isGood())
            .map(QualifiedValue::getValue)
            .map(TypeUtilities::toString)
            .filter(StringUtils::isNotBlank)
            .ifPresent(source -> {
                Map<String, Object> params = props.read("params")
                    .map(this::readParameters)
                    .orElse(new HashMap<>());
                updateReport(source, params, timeZone, external);
            });
    }

    private void onSourceChanged(PropertyTreeChangeEvent changeEvent) {
        QualifiedValue qv = changeEvent.readValue();
        // A bad-quality or blank source is ignored, and no request or event is produced.
        if (qv.getQuality().isGood()) {
            String source = TypeUtilities.toString(qv.getValue());
            if (StringUtils.isBlank(source)) {
                return;
            }

            PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
            assert props != null;

            // Params are read from the tree because the event carries only the new source.
            Map<String, Object> params = props.read("params").map(this::readParameters).orElse(new HashMap<>());

            updateReport(source, params, timeZone, false);
        }
    }

    private void onParamsChanged(PropertyTreeChangeEvent changeEvent) {
        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;


        // This mirrors onSourceChanged: source comes from the tree and parameters from the changed
        // value, so a params change without a usable source does nothing.
        props.read("source")
            .filter(source -> source.getQuality().isGood())
            .map(QualifiedValue::getValue)
            .map(TypeUtilities::toString)
            .filter(StringUtils::isNotBlank)
            .ifPresent(source -> {
                QualifiedValue qv = changeEvent.readValue();
                updateReport(source, readParameters(qv), timeZone, false);
            });
    }

    private void onTimeZoneChanged(PropertyTreeChangeEvent changeEvent) {
        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        // The stored zone is always kept, whether or not a usable source exists. As at startup, a
        // bad-quality or non-string value gives the gateway default. An unrecognized ID gives GMT,
        // as TimeZone.getTimeZone does.
        QualifiedValue tzValue = changeEvent.readValue();
        timeZone = tzValue.getQuality().isGood() && tzValue.getValue() instanceof String
            ? TimeZone.getTimeZone((String) tzValue.getValue())
            : TimeZone.getDefault();

        // Reruns with the new zone, using the current source and params from the tree.
        props.read("source")
            .filter(source -> source.getQuality().isGood())
            .map(QualifiedValue::getValue)
            .map(TypeUtilities::toString)
            .filter(StringUtils::isNotBlank)
            .ifPresent(source -> {
                Map<String, Object> params = props.read("params").map(this::readParameters).orElse(new HashMap<>());

                updateReport(source, params, timeZone, false);
            });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readParameters(QualifiedValue qv) {
        // Any non-map params value, such as a number or an array, yields an immutable empty map,
        // so the report then runs with no parameters.
        if (qv.getValue() instanceof Map) {
            return (Map<String, Object>) dequalify(qv);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Strips QualifiedValue wrappers recursively: a map becomes a HashMap of stripped values, a
     * QualifiedValue array becomes a List, and anything else is returned as its raw value. For
     * example, {a: QV(1), b: QV([QV("x"), QV("y")])} becomes {a: 1, b: ["x", "y"]}. Qualities are
     * not checked, so a bad-quality entry still passes its value on.
     */
    @SuppressWarnings("unchecked")
    private static Object dequalify(QualifiedValue qv) {
        Object value = qv.getValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            Map<String, QualifiedValue> qualifiedMap = (Map<String, QualifiedValue>) qv.getValue();
            qualifiedMap.forEach((k, v) -> map.put(k, ReportViewerModelDelegate.dequalify(v)));
            return map;
        } else if (value instanceof QualifiedValue[]) {
            QualifiedValue[] array = (QualifiedValue[]) value;
            List<Object> list = new ArrayList<>(array.length);
            for (QualifiedValue item : array) {
                list.add(ReportViewerModelDelegate.dequalify(item));
            }
            return list;
        } else {
            return value;
        }
    }

    private void fireReportGenerationEvent() {
        log.trace("fireReportGenerationEvent");
        fireEvent(DelegateEvents.ON_REPORT_GENERATING, new JsonObject());
    }

    // Fire events
    private void fireRouteReadyEvent(String url) {
        log.trace("fireRouteReadyEvent");
        JsonObject event = new JsonObject();
        event.add("reportRoute", new JsonPrimitive(url));

        fireEvent(DelegateEvents.ON_ROUTE_READY, event);
    }

    private void fireExternalRouteReadyEvent(String url) {
        log.trace("fireExternalRouteReadyEvent");
        JsonObject event = new JsonObject();
        event.add("reportRoute", new JsonPrimitive(url));

        fireEvent(DelegateEvents.ON_EXTERNAL_ROUTE_READY, event);
    }

    private void fireReportFailed(String problem) {
        log.trace("fireReportFailed");

        JsonObject event = new JsonObject();
        event.addProperty("problem", problem);

        fireEvent(DelegateEvents.ON_REPORT_FAILED, event);
    }

    private void fireDownloadComplete() {
        log.trace("fireDownloadComplete");
        fireEvent(DelegateEvents.ON_REPORT_DOWNLOAD_COMPLETE, new JsonObject());
    }

    // Handle event messages
    @SuppressWarnings("unused")
    public void handleEvent(EventFiredMsg message) {
        String eventName = message.getEventName();
        // Both checks run, but the two names differ, so one message triggers at most one run; any
        // other event name is ignored.
        if (DelegateEvents.TRIGGER_ROUTE_FETCH.equals(eventName)) {
            runReport(timeZone, false);
        }
        if (DelegateEvents.TRIGGER_EXTERNAL_ROUTE_FETCH.equals(eventName)) {
            runReport(timeZone, true);
        }
    }

    /// Names of the events handled and emitted by the delegate
    private static class DelegateEvents {
        /// Notify the delegate that a new report needs to be fetched and rendered
        static final String TRIGGER_ROUTE_FETCH = "triggerRouteFetch";
        static final String TRIGGER_EXTERNAL_ROUTE_FETCH = "triggerExternalRouteFetch";

        /// Emitted when a report is generating
        static final String ON_REPORT_GENERATING = "onReportGenerating";
        /// Emitted when the route is ready
        static final String ON_ROUTE_READY = "onRouteReady";

        static final String ON_EXTERNAL_ROUTE_READY = "onExternalRouteReady";
        /// Emitted when the report fails to generate
        static final String ON_REPORT_FAILED = "onReportFailed";
        /// Emitted when a report bytes have been downloaded to the client
        static final String ON_REPORT_DOWNLOAD_COMPLETE = "onReportDownloadComplete";
    }

    /**
     * Carries the data for one debounced run; external selects which route-ready event
     * executeReport fires.
     */
    public static class ReportExecutionRequest {

        public final String reportPath;
        public final Map<String, Object> parameters;
        public final TimeZone timeZone;
        public final Boolean external;

        public ReportExecutionRequest(String reportPath, Map<String, Object> parameters, TimeZone timeZone, Boolean external) {
            this.reportPath = reportPath;
            this.parameters = parameters;
            this.timeZone = timeZone;
            this.external = external;
        }

    }

    /**
     * Carries the changed report's resource ID; ReportUpdateListener compares its collection name
     * with the project and its folder path with the source prop.
     */
    public static class ReportUpdatedEvent {

        private final ResourceId reportResourceId;

        public ReportUpdatedEvent(ResourceId reportResourceId) {
            this.reportResourceId = reportResourceId;
        }

    }

    private class ReportUpdateListener {

        @Subscribe
        @SuppressWarnings("unused")
        private void onReportUpdated(ReportUpdatedEvent e) {
            // The event bus calls this on the publishing thread, so the props read and the rerun
            // are moved onto the session queue.
            component.getSession().queue().submit(() -> {
                PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
                assert props != null;

                String reportPath = props.read("source")
                    .filter(source -> source.getQuality().isGood())
                    .map(QualifiedValue::getValue)
                    .map(TypeUtilities::toString)
                    .orElse(null);

                // Example: with source "Reports/Daily" in project "Plant", an update for
                // collection "Plant" with folder path "Reports/Daily" reruns the report; the same
                // path in another project does not.
                if (
                    StringUtils.isNotBlank(reportPath)
                        && Objects.equals(projectName, e.reportResourceId.getResourceCollectionName())
                        && reportPath.equals(e.reportResourceId.getFolderPath())
                ) {
                    runReport(timeZone, false);
                }
            });

        }
    }

    /**
     * Passed to each ReportFetch; its callback turns a completed PDF write into the
     * download-complete event, and unlike the failure callback it is not routed through the
     * session queue.
     */
    public class ReportDownloadListener {
        public void onDownloadComplete() {
            fireDownloadComplete();
        }
    }
}
