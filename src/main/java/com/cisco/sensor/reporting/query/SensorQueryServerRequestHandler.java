/*
 * Builds the request dispatch chain and checks authentication before dispatching. After injection,
 * init adds the parent's dispatchers, then the report UI dispatcher, then the admin dispatcher,
 * and puts a match-all error dispatcher last. handle authenticates each request when a handler is
 * set, strips the "/eventing" part from matching targets, and passes the request to the parent's
 * dispatching.
 */
package com.cisco.sensor.reporting.query;

import com.cisco.sensor.reporting.query.auth.IAuthenticationHandler;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.MatchAllErrorEngineDispatcher;
import com.cisco.smx.reporting.query.EventServerRequestHandler;
import com.cisco.smx.ui.report.ReportDataProvider;
import com.cisco.smx.ui.report.ReportingRequestHandler;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SensorQueryServerRequestHandler extends EventServerRequestHandler {

    @Autowired
    ApplicationContext applicationContext;

    public static final String AUTH_ENABLED_TARGET_PREFIX = "/eventing/";
    public static final String AUTH_BYPASS_TARGET_PREFIX  = "/eventadmin/";
    public static final String ERROR_AUTH_FAILED          = "Client is not authenticated or session times out";
    public static final String ERROR                      = "error";

    protected IAuthenticationHandler authHandler = null;


    /**
     * Leaves authHandler null, which turns off authentication in handle as well as the session
     * features of both dispatchers.
     */
    public  SensorQueryServerRequestHandler(){
        this(null);
    }

    public SensorQueryServerRequestHandler(IAuthenticationHandler authHandler){
        //if authHandler is not null session is enabled
        this.authHandler = authHandler;
    }

    @PostConstruct
    @Override
    protected void init() {
        // The match-all dispatcher is appended after all others, so it only answers targets that
        // no earlier dispatcher took.
        initNonDefaultDispatchers(responseManager);
        /*add a dispatcher for no match at the end of the request dispatching chain*/
        _dispatchers.add(new MatchAllErrorEngineDispatcher(responseManager));
    }

    @Override
    protected void initNonDefaultDispatchers(EventServerResponseManager responseManager) {
        // The parent's dispatchers come first in the chain. The same authHandler instance is
        // shared by both new dispatchers and by handle.
        super.initNonDefaultDispatchers(responseManager);
        //historical archive data responses
        _dispatchers.add(new ReportsUIDispatcher("/api/", responseManager, new ReportingRequestHandler(new ReportDataProvider(), applicationContext), authHandler));
        _dispatchers.add(new EventAdminRequestDispatcher("/eventadmin/", responseManager, authHandler));
     }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        //check authentication
        if(authHandler != null){
            try {
                // A failure is signalled by AuthFailedException. Every target is checked,
                // including admin ones, and a failed request gets an error reply and is never
                // dispatched.
                authHandler.authenticateRequest(target, baseRequest, request, response);
            } catch (IAuthenticationHandler.AuthFailedException aex) {
                LogUtil.error(this.getClass().getName(), "Authentication failure: ", aex);

                responseManager.okResponse(target, false, ERROR, ERROR_AUTH_FAILED, response);
                return;
            }
        }

        String newTarget = target;
        //trim prefix
        if(target.startsWith(AUTH_ENABLED_TARGET_PREFIX)){
            // Cutting at length minus one keeps the slash: "/eventing/api/x" becomes "/api/x".
            // Other targets pass through unchanged.
            newTarget = target.substring(AUTH_ENABLED_TARGET_PREFIX.length() - 1);
        }

        //dispatch request
        super.handle(newTarget, baseRequest, request, response);
    }
}
