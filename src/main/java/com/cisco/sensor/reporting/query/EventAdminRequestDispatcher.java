/*
 * Handles two admin requests: removing a user session, and starting a background refresh of field
 * caches. handleRequest picks the handler by exact target name, and every path answers through the
 * inherited response manager with a success flag, a status word and a message. Session removal
 * needs the authentication handler passed to the constructor, so a null handler turns it off. The
 * field cache refresh runs on a new thread, so its reply only says the work was started.
 */
package com.cisco.sensor.reporting.query;

import com.cisco.sensor.reporting.query.auth.IAuthenticationHandler;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.QueryRequestDispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class EventAdminRequestDispatcher extends QueryRequestDispatcher {
    //URI
    public static final String TARGET_REMOVE_SESSION = "removeSession.json";
    public static final String TARGET_UPDATE_FIELD_CACHE = "updateFieldCache.json";

    //Request Parameters
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_CACHE_NAMES = "cacheNames";

    //Response error indicator
    public static final String VALID     = "valid";
    public static final String ERROR     = "error";

    //Response message
    public static final String MSG_NO_SESSION_ID_ERROR = "Session ID is not provided";
    public static final String MSG_NO_AUTH_ERROR = "Authentication is not enforced";
    public static final String MSG_SESSION_REMOVED = "Session removed successfully";
    public static final String MSG_FIELD_MAP_UPDATED = "Field caches updating is started successfully";
    public static final String MSG_FIELD_MAP_UPDATE_ERROR = "Failed to update field caches";
    public static final String MSG_UNKNOWN_TARGET_ERROR = "Target is not supported";

    //Authentication handler
    protected IAuthenticationHandler authHandler = null;

    /**
     * authHandler may be null; handleRemoveSession then answers MSG_NO_AUTH_ERROR and removes
     * nothing.
     */
    public EventAdminRequestDispatcher(String queryString, EventServerResponseManager util, IAuthenticationHandler authHandler) {
        super(queryString, util);
        this.authHandler = authHandler;
    }

    /**
     *
     * @param target request target
     * @param baseRequest the Jetty Request
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse the response delivered to the client
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // The match is case-sensitive. Any other target still gets a normal okResponse, with
        // result false and MSG_UNKNOWN_TARGET_ERROR.
        if(TARGET_REMOVE_SESSION.equals(target)){
            handleRemoveSession(target, request, response);
        }else if(TARGET_UPDATE_FIELD_CACHE.equals(target)){
            handleUpdateFieldMap(target, request, response);
        }else{
            LogUtil.info(this.getClass().getName(), "Un-supported target: " + target, null);
            _responseManager.okResponse(target, false, ERROR, MSG_UNKNOWN_TARGET_ERROR, response);
        }
    }

    protected void handleRemoveSession(String target,HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String sessionId = request.getParameter(PARAM_SESSION_ID);
        LogUtil.info(this.getClass().getName(), "removeSession called - target=" + target);

        //validate if session management is enabled
        if(authHandler == null) {
            // The handler is checked before the session ID, so a request without a handler gets
            // the auth error even when it has no ID.
            _responseManager.okResponse(target, false, ERROR, MSG_NO_AUTH_ERROR, response);
            return;
        }

        //validate session ID
        if(sessionId == null || sessionId.trim().isEmpty()){
            // Whitespace-only IDs are rejected as well. The untrimmed value is what gets passed to
            // removeSession below.
            _responseManager.okResponse(target,false,ERROR, MSG_NO_SESSION_ID_ERROR,response);
            return;
        }

        LogUtil.info(this.getClass().getName(), "Removing session from cache.", null);
        // Removal is reached only when both checks above pass; a successful call leads to the
        // VALID reply.
        authHandler.removeSession(sessionId);

        //respond client
        _responseManager.okResponse(target,true,VALID,MSG_SESSION_REMOVED,response);
    }

    protected void handleUpdateFieldMap(String target,HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String cacheNames = request.getParameter(PARAM_CACHE_NAMES);
        LogUtil.info(this.getClass().getName(), "updateFieldCache called - target=" + target + ", cacheNames=" + cacheNames);

        // Names are split on commas with no trimming, so "a, b" gives "a" and " b", and an empty
        // parameter gives one empty name. If the parameter is missing, a null array is handed on
        // to updateAllCaches.
        String[] cacheNameArray = cacheNames==null ? null : cacheNames.split(",");

        // These defaults describe the success reply. message holds the status word and
        // errorMessage holds the text shown to the client.
        boolean result = true;
        String message = VALID;
        String errorMessage = MSG_FIELD_MAP_UPDATED;

        //respond ok and start updating the field map later.
        try {
            //do update with a new working thread
            updateAllFieldCaches(cacheNameArray);
        }catch(Exception e){
            // This catch covers only creating and starting the thread. Failures inside the update
            // are logged on that thread and never reach here, so the reply reports the start, not
            // the outcome.
            LogUtil.error(this.getClass().getName(), "Field cache update failed", e);
            result = false;
            message = ERROR;
            errorMessage = MSG_FIELD_MAP_UPDATE_ERROR;
        }

        _responseManager.okResponse(target, result, message, errorMessage, response);
    }

    /**
     * Each call starts its own thread, so overlapping requests can run cache updates at the same
     * time.
     */
    public static void updateAllFieldCaches(final String[] cacheNameArray){
        Thread thread =  new Thread(
                new Runnable(){
                    public void run(){
                        try {
                            FieldCacheAPIHelper.getInstance().updateAllCaches(cacheNameArray);
                        }catch (FieldCacheAPIHelper.LoadDataException e){
                            LogUtil.error(EventAdminRequestDispatcher.class.getName(), "Field cache update failed", e);
                        }
                    }
                });
        thread.start();
    }
}
