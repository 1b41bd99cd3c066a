/*
 * Serves report UI targets. Real-time event queries go to a fresh real-time dispatcher, and
 * login-session and report-config targets are answered here. All other targets go to
 * ReportingRequestHandler, whose returned map is then post-processed for detail data, composite
 * dashboard pages or filter validation. For composite data a report task is created in the
 * inherited query manager and each sub-report page is fetched from it by context ID. The task is
 * then unmanaged in a finally block. Every reply goes through okResponse on the inherited response
 * manager.
 */
package com.cisco.sensor.reporting.query;

import com.cisco.sensor.event.engine.SensorEventManager;
import com.cisco.sensor.eventing.query.SensorRealTimeRequestDispatcher;
import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.sensor.reporting.query.auth.IAuthenticationHandler;
import com.cisco.sensor.reporting.query.auth.UserSession;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.HistoricalRequestDispatcher;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.QueryTask;
import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;
import com.cisco.smx.ui.report.CompositePageData;
import com.cisco.smx.ui.report.ReportDataQueryException;
import com.cisco.smx.ui.report.ReportingRequestHandler;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.query.QueryParameters;
import com.cisco.smx.ui.report.query.ReportQueryData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ReportsUIDispatcher extends HistoricalRequestDispatcher {
    public static final String MSG_AUTH_NOT_ENFORCED = "Authentication is not enforced";
    public static final String MSG_LOGIN_SESSION_NOT_FOUND = "Failed to find user login session";

    /**
     * Class name used as the log source in every LogUtil call in this class.
     */
    private static final String clazz = ReportsUIDispatcher.class.getName();

    private ReportingRequestHandler reportHandler;

    /**
     * When null, getLoginSession requests are answered with MSG_AUTH_NOT_ENFORCED.
     */
    protected IAuthenticationHandler authHandler = null;

    public ReportsUIDispatcher(String queryString, EventServerResponseManager util, ReportingRequestHandler handler, IAuthenticationHandler authHandler) {
        super(queryString, util);
        this.reportHandler = handler;
        this.authHandler = authHandler;
    }

    @Override
    public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        LogUtil.trace(clazz, "Handling request for target " + target);
        // This is a substring test and it runs first, so any target containing this path goes to
        // real-time handling, even with extra text around it. A new dispatcher with an empty query
        // string is built for each request.
        if (target != null && target.contains("analyze/events/Eventquery/query.json")) {
            SensorRealTimeRequestDispatcher realTimeDispatcher = new SensorRealTimeRequestDispatcher("", _responseManager);
            realTimeDispatcher.handleRequest(target, baseRequest, request, response);
            return;
        }

        // Unlike the real-time check, these targets must match in full, ignoring case.
        if("analyze/events/getLoginSession".equalsIgnoreCase(target)){
            handleLoginSessionRequest(target, baseRequest, request, response);
            return;
        }

        if ("analyze/events/getReportConfigs".equalsIgnoreCase(target) || "analyze/events/disableReports".equalsIgnoreCase(target)) {
            handleReportConfigRequest(target, baseRequest, request, response);
            return;
        }

        // The returned map is both the reply payload and a carrier for helper objects. Those
        // objects are removed under their keys before the reply is sent.
        Map<String, Object> data = reportHandler.handleRequest(target, baseRequest, request, response);
        Map<String, ReportDescriptor> descriptorMap = null;
        ReportDescriptor descriptor = null;
        if (data != null && !data.isEmpty()) {

            // When the handler marks the data invalid, its "error" entry becomes the reply message
            // and no further processing happens.
            if (data.containsKey("valid") && (Boolean) data.get("valid") == false) {
                _responseManager.okResponse(target, false,
                        "error", (String) data.get("error"), response);
                return;
            }

            // Detail data: one composite query whose single sub-report rows are lifted to
            // top-level "items", "startTime" and "endTime".
            if (target.contains("detaildata")) {
                CompositeReportQueryData compositeReportQueryData = (CompositeReportQueryData) data.get("compositeReportQueryData");
                Map<String, Map<String, Object>> reportData = null;
                String subreportId = null;
                try {
                    // Removed first so the query object is never written into the reply.
                    data.remove("compositeReportQueryData");
                    // Exactly one sub-report is required. Zero or several produce an error whose
                    // text comes from the invalidDescriptorErrorMessage system property.
                    if (compositeReportQueryData.getSubReports().keySet().size() != 1) {
                        throw new ReportDataQueryException(System.getProperty("invalidDescriptorErrorMessage"));
                    }
                    // true makes results keyed by sub-report ID, which is the key read back just
                    // below.
                    reportData = getCompositeReportData(compositeReportQueryData, response, request, true, null);
                    subreportId = compositeReportQueryData.getSubReports().keySet().iterator().next();
                    // If the sub-report fetch gave nothing, no items are added, and the reply
                    // still reports success.
                    if (reportData.get(subreportId) != null) {
                        // The sub-report result map holds its rows under the sub-report's own ID,
                        // next to the time bounds.
                        data.put("items", reportData.get(subreportId).get(subreportId));
                        data.put("startTime", reportData.get(subreportId).get("startTime"));
                        data.put("endTime", reportData.get(subreportId).get("endTime"));
                        reportData.get(subreportId).remove(subreportId);
                    }
                } catch (ReportDataQueryException e) {
                    LogUtil.error(clazz, e.getMessage(), e);
                    _responseManager.okResponse(target, false, "error", e.getMessage(), response);
                    return;
                }
            }else if(target.contains("dashboard/compositepagedata")){

                // Dashboard page: one composite query per report ID, with a descriptor for each ID
                // that formats its results.
                CompositePageData compositePageData = (CompositePageData) data.get("compositePageData");
                if(compositePageData == null){
                    LogUtil.error(clazz, "Could not get reports data as compositePageData is null");
                    _responseManager.okResponse(target, false, "error", System.getProperty("unknownErrorMessage"), response);
                    return;
                }
                Map<String, CompositeReportQueryData> compositeQueryDataMap = compositePageData.getCompositeQueryDataMap();
                descriptorMap = compositePageData.getDescriptorMap();
                data.remove("compositePageData");

                Map<String, Map<String, Object>> reportData = null;
                // counter makes the first report that returns data supply startTime and endTime.
                // Reports that fail before that point do not advance it.
                int counter = 0;
                for (Map.Entry<String, CompositeReportQueryData> entry : compositeQueryDataMap.entrySet()) {
                    try {
                        // false makes results keyed by the dashboard entry key. A report with
                        // several sub-reports keeps only the last non-null one under that key.
                        reportData = getCompositeReportData(entry.getValue(), response, request, false, entry.getKey());
                        if (reportData.get(entry.getKey()) == null) {
                            // Thrown so the shared catch below logs the missing report and moves
                            // on.
                            throw new ReportDataQueryException("No data for report id: " + entry.getKey());
                        }
                        if(counter == 0) {
                            data.put("startTime", reportData.get(entry.getKey()).get("startTime"));
                            data.put("endTime", reportData.get(entry.getKey()).get("endTime"));
                            counter++;
                        }
                        descriptor = descriptorMap.get(entry.getKey());
                        // The raw results are replaced by the descriptor's JSON-formatted version
                        // before being merged in.
                        reportData.put(entry.getKey(), descriptor.getJsonFormattedData(reportData.get(entry.getKey())));
                        // Each report lands at top level under its own ID, next to startTime and
                        // endTime.
                        data.putAll(reportData);
                    }catch (ReportDataQueryException e) {
                        LogUtil.error(clazz, "Could not get data for report id: " + entry.getKey());
                        LogUtil.error(clazz, e.getMessage(), e);
                    }
                }
            } else if ("analyze/events/Filtering/isvalid/EventViewer.json".equalsIgnoreCase(target)) {
                // Filter validation replies with its own JSON body and skips the generic reply
                // below.
                FilterChoiceValidationUIResponse uiResponse = new FilterChoiceValidationUIResponse(target, "has data", (FilterValueValidationResponse) data.get("validationResponse"));
                _responseManager.okResponse(uiResponse.toJson(), response);
                return;
            }

            // For targets not handled above, the handler's map is sent as-is.
            _responseManager.okResponse(target, true, "has data", data, response);

        } else {
            // A null or empty map from the handler gives a generic error, with text from the
            // unknownErrorMessage system property.
            _responseManager.okResponse(target, false,
                    "error", System.getProperty("unknownErrorMessage"), response);
        }
    }



    /**
     * Returns the caller's session details. It needs both an authentication handler and a session
     * resolved from the request.
     */
    private void handleLoginSessionRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException{
        //validate if session management is enabled
        if(authHandler == null) {
            LogUtil.error(clazz, "Authentication handler is null");
            _responseManager.okResponse(target, false, "error", MSG_AUTH_NOT_ENFORCED, response);
            return;
        }

        //validate session ID
        UserSession userSession = authHandler.getSession(request);
        if(userSession == null){
            LogUtil.error(clazz, "Failed to find user login session from request");
            _responseManager.okResponse(target, false, "error", MSG_LOGIN_SESSION_NOT_FOUND, response);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("lastAccessTime", userSession.getLastAccessTime().getTime());
        data.put("sessionId", userSession.getSessionId());
        data.put("sessionTimeoutMiliSecs", userSession.getSessionTimeoutMiliSecs());
        data.put("sfActionId", userSession.getSfActionId());
        data.put("userName", userSession.getUserName());

        //respond client
        _responseManager.okResponse(target, true, "has data", data, response);
    }

    private void handleReportConfigRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        LogUtil.info(clazz, "Processing report config url: " + target);
        // The report engine manager is looked up by bean name "reportEngineManager" and cast.
        SensorEventManager evtManager = SensorEventManager.getInstance();

        SensorReportEngineManager reportEngineManager = (SensorReportEngineManager)evtManager.getConfigBean("reportEngineManager");
        Map<String, Object> data = new HashMap<>();
        boolean valid = true;
        // Only getReportConfigs and disableReports reach this method, so the else branch is
        // disableReports.
        if ("analyze/events/getReportConfigs".equalsIgnoreCase(target)) {
            Collection<XmlReportConfig> enabledConfigs = new ArrayList<XmlReportConfig>();
            Collection<XmlReportConfig> disabledConfigs = new ArrayList<XmlReportConfig>();
            // Fills both collections passed in, splitting configs into enabled and disabled ones.
            reportEngineManager.getReportEngineConfigs(enabledConfigs, disabledConfigs);
            Set<String> neverDisableReports = reportEngineManager.getNeverDisableReportNames();

            List<Map<String, Object>> enabled = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> disabled = new ArrayList<Map<String, Object>>();

            for (XmlReportConfig conf : enabledConfigs) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", conf.name);
                map.put("label", conf.description);
                // canDisable is false for names in the never-disable set. Disabled entries carry
                // the same flag for a uniform shape.
                map.put("canDisable", !neverDisableReports.contains(conf.name));
                enabled.add(map);
            }

            for (XmlReportConfig conf : disabledConfigs) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", conf.name);
                map.put("label", conf.description);
                map.put("canDisable", !neverDisableReports.contains(conf.name));
                disabled.add(map);
            }
            data.put("enabledReports", enabled);
            data.put("disabledReports", disabled);
            data.put("neverDisableReports", neverDisableReports.toArray(new String[neverDisableReports.size()]));
        } else {
            // The raw "reports" parameter is passed on unparsed, possibly null.
            String reportNames = request.getParameter("reports");
            try {
                reportEngineManager.disableReportEnginesAndSaveToConfig(reportNames);
            } catch (IOException ioe) {
                LogUtil.error(clazz, "Got Exception", ioe);
                // On IOException the reply has valid false, but still the "has data" status and an
                // empty data map.
                valid = false;
            }
        }

        _responseManager.okResponse(target, valid, "has data", data, response);
    }

    /**
     * Creates one report task for the composite query, fetches every sub-report against its
     * context ID, and always unmanages the task afterwards. Results are keyed by sub-report ID
     * when isCompositeReport is true, and otherwise by reportName.
     */
    private Map<String, Map<String, Object>> getCompositeReportData(CompositeReportQueryData compositeReportQueryData, HttpServletResponse response,
                                                                    HttpServletRequest request, boolean isCompositeReport,
                                                                    String reportName)
            throws ReportDataQueryException, IOException, ServletException {
        Map<String, Map<String, Object>> data = new HashMap<>();
        QueryParameters queryParameters = compositeReportQueryData.prepareQueryParams();
        String contextId = null;
        // Must run before _reportQueryManager is used for the buffer size and task calls.
        initiateReportQueryManager();

        //create report query
        List<String> reportNames = new ArrayList<>();
        reportNames.add(queryParameters.getReportName());
        // The task itself gets no sort fields; each sub-report applies its own sort when its page
        // is fetched.
        List<PagenateQuery.SortByField> sortFields = new ArrayList<>();
        IncludeRealTimeResult realTimeResultOption = IncludeRealTimeResult.getById(queryParameters.getIncludeRealtime());
        // Constraints are required. The error is thrown before any task exists, so there is
        // nothing to clean up.
        if(queryParameters.getConstraints() == null){
            LogUtil.error(clazz, "Constraint value is not valid");
            throw new ReportDataQueryException(System.getProperty("invalidConstraintsErrorMessage"));
        }
        String[] evFieldsForTrend = getEvFieldsForTrend(request);

        //create task for report query
        contextId = createReportTask(reportNames, queryParameters.getGroupedBy(), sortFields, queryParameters.getReportType(),
                evFieldsForTrend, realTimeResultOption, queryParameters.getStartTime(), queryParameters.getEndTime(),
                queryParameters.getConstraints(), _reportQueryManager.getMaxBufferSize(), queryParameters.isIncludeTotals(),
                _reportQueryManager, response, false);
        // With no task there is no context to clean. This throw happens before the try, so the
        // finally block does not run.
        if(contextId == null){
            LogUtil.info(clazz, "Could not create a task for query");
            throw new ReportDataQueryException(System.getProperty("noTaskErrorMessage"));
        }
        LogUtil.debug(clazz, "Successfully created a task for query with context id: " + contextId);

        //create query for sub reports
        Map<String, ReportQueryData> subReports = compositeReportQueryData.getSubReports();
        ReportQueryData subReport = null;
        Map<String, Object> subReportResults = null;
        QueryParameters subReportParams = null;
        try {
            // Every sub-report reads from the same task, using the same contextId.
            for(Map.Entry<String, ReportQueryData> element : subReports.entrySet()){
                subReport = element.getValue();
                //get sub-report query parameters
                subReportParams = subReport.prepareGetParams();

                // get sub-report data
                subReportResults = getSubReportData(subReportParams, contextId, request, response, isCompositeReport, reportName);
                // A sub-report with no results is skipped, so its key is absent from the returned
                // map.
                if(subReportResults == null) {
                    LogUtil.error(clazz, "Unable to fetch data for sub report: " + element.getKey());
                    continue;
                }

                // With sub-reports "a" and "b" and isCompositeReport true, the keys are "a" and
                // "b". When false, both go under reportName and "b", the later one, wins.
                String dataKey = isCompositeReport ? element.getKey() : reportName;
                data.put(dataKey, subReportResults);
            }
        } finally {
            // clean up context, also when a sub-report fetch throws
            boolean isCleanupSuccessful = cleanupContext(contextId);
            // Cleanup runs both on success and when a fetch throws. If it fails, the failure is
            // only logged and the result is still returned.
            if(!isCleanupSuccessful){
                LogUtil.error(clazz, "Could not clean up context of query with id: " + contextId);
            }
        }
        return data;
    }

    /**
     * Fetches one page of a sub-report from the task stored under contextId, or returns null when
     * there is no context or no task.
     */
    private Map<String, Object> getSubReportData(QueryParameters subReportParams, String contextId, HttpServletRequest request,
                                                 HttpServletResponse response, boolean isCompositeReport, String reportName)
            throws IOException, ServletException{
        if(contextId == null ){
            LogUtil.error(clazz, "Cannot fetch subReportData as contextId is null");
            return null;
        }

        List<PagenateQuery.SortByField> sortFields = parseSortFields(subReportParams.getSortFieldsIds());
        // A null sort list becomes empty, so the later check only has to look at the size.
        sortFields = sortFields != null ? sortFields : new ArrayList<>();
        PagenateQuery query = (PagenateQuery) _reportQueryManager.getTask(contextId);

        if(query == null) {
            LogUtil.error(clazz, "Cannot fetch subReportData as query is null");
            return null;
        }

        // A positive requested size overrides the manager's maximum buffer size. For example, size
        // 25 gives 25, and size 0 keeps the maximum.
        int bSize = _reportQueryManager.getMaxBufferSize();
        if (subReportParams.getSize() > 0) {
            bSize = subReportParams.getSize();
        }
        PagenateQuery.GetParameters getParams = new PagenateQuery.GetParameters();
        getParams.size = bSize;
        getParams.sizeFixed = true;
        getParams.sortByFields = sortFields;
        getParams.includeTotals = true;

        // With no sort fields, records lacking a sort field are kept. Otherwise
        // excludeRecWithoutSortField keeps the value GetParameters gives it.
        if (sortFields == null || sortFields.size() <= 0) {
            getParams.excludeRecWithoutSortField = false;
        }

        // The report ID sent to getReportData follows the same rule as the result keys in
        // getCompositeReportData.
        String uiReportId = isCompositeReport ? subReportParams.getReportName() : reportName;
        return getReportData(query, contextId, request, response, getParams, uiReportId, false, true);
    }

    /**
     * Returns true only when a task was found and unmanaged. A null ID or an unknown task gives
     * false.
     */
    private boolean cleanupContext(String contextId){
        if(contextId == null){
            LogUtil.error(clazz, "Could not clear context as contextId is null");
            return false;
        }

        QueryTask queryTask = (QueryTask) _reportQueryManager.getTask(contextId);
        if (queryTask!= null) {
            _reportQueryManager.unmanageTask(contextId);
            LogUtil.debug(clazz, "Successfully cleared context for contextId: " + contextId);
            return true;
        }

        LogUtil.error(clazz, "Could not clear context as QueryTask could not be found");
        return false;
    }

    private void initiateReportQueryManager() {
        // Looked up from the event system on first use and kept for later requests.
        if (_reportQueryManager == null) {
            _reportQueryManager = (QueryManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
        }
    }
}
