// Stand-in for the eventing framework's EventManagerBase: configures, starts and stops the event system.
package com.cisco.smx.eventing.engine;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.reporting.ReportEngineManager;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The engine's beans live in the Spring context this manager lives in; outside one, configure loads
 * the engine config from the classpath.
 */
public abstract class EventManagerBase implements ApplicationContextAware {
	private static final String clazz = EventManagerBase.class.getName();

	protected ApplicationContext context;
	private boolean started = false;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}

	/**
	 * @param configXml classpath resource with the engine's beans, read only when there is no context
	 * @param host host of the engine, logged only: requests come through the web application
	 * @param port port of the engine, logged only
	 */
	public void configure(String configXml, String host, int port) {
		LogUtil.info(clazz, "configure: config=" + configXml + ", host=" + host + ", port=" + port);
		if (context == null) {
			context = new ClassPathXmlApplicationContext(configXml);
		}
	}

	/** Registers every singleton bean of the context in the event system and starts it. */
	public synchronized void startEvSystem() {
		EvEventSystem system = EvEventSystem.getInstance();
		Map<String, Object> beans = context.getBeansOfType(Object.class, false, true);
		for (Map.Entry<String, Object> bean : beans.entrySet()) {
			system.register(bean.getKey(), bean.getValue());
		}
		system.start();
		started = true;
	}

	/** Stops the event system, the real-time manager and the report engine manager. */
	public synchronized void shutdown() {
		if (!started) {
			return;
		}
		started = false;
		EvEventSystem system = EvEventSystem.getInstance();
		system.stop();
		RealTimeManager realTimeManager = system.getRealTimeManager();
		if (realTimeManager != null) {
			realTimeManager.setStop();
		}
		ReportEngineManager reportEngineManager = (ReportEngineManager) system.getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
		if (reportEngineManager != null) {
			try {
				reportEngineManager.setStop();
			} catch (RuntimeException e) {
				LogUtil.error(clazz, "Failed to stop the report engine manager", e);
			}
		}
		postEvSystemShutdown();
	}

	protected abstract void postEvSystemShutdown();
}
