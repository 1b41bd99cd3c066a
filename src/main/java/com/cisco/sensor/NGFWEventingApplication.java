/*
 * Bridges servlet requests into a Spring-managed request handler. init pulls the web application
 * context from the servlet context and autowires this servlet's handler field. GET, POST and
 * DELETE each pass the request URI, a null second argument, the request and the response to that
 * handler. When autowiring fails, the handler is left null and all three methods fall back to the
 * HttpServlet defaults.
 */
package com.cisco.sensor;

import com.cisco.sensor.reporting.query.SensorQueryServerRequestHandler;
import com.cisco.smx.common.util.LogUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NGFWEventingApplication extends HttpServlet {
	
	private static final Logger logger = LogUtil.getLogger(NGFWEventingApplication.class.getName());
	
	@Autowired
	private SensorQueryServerRequestHandler handler;
	
	@Override
	public void init() throws ServletException {
		super.init();		
		WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		try {
			// Fills the @Autowired handler field on this servlet instance, which the servlet
			// container created outside Spring.
			webApplicationContext.getAutowireCapableBeanFactory().autowireBean(this);
			logger.info("Successfully auto-wired bean properties");
		} catch (BeansException e) {
			logger.info("Could not auto-wire bean properties - this is expected with FDM-cloudmgr profile: " + e.getMessage());
			// An explicit null marks the fallback mode that each do-method checks before
			// delegating.
			this.handler = null;
		}		
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (handler != null) {
			handler.handle(req.getRequestURI(), null, req, resp);
		} else {
			super.doGet(req, resp);
		}
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (handler != null) {
			handler.handle(req.getRequestURI(), null, req, resp);
		} else {
			super.doPost(req, resp);
		}
	}

	@Override
	public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (handler != null) {
			handler.handle(req.getRequestURI(), null, req, resp);
		} else {
			super.doDelete(req, resp);
		}
	}
}
