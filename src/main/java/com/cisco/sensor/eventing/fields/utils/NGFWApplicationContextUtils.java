package com.cisco.sensor.eventing.fields.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring application context for classes that are not beans themselves (the caches built
 * from the field map configuration). The context sets it when this class is defined as a bean.
 */
public class NGFWApplicationContextUtils implements ApplicationContextAware {

	private static ApplicationContext appContext = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		appContext = applicationContext;
	}

	/**
	 * @return the context, or null before the bean has been created
	 */
	public static ApplicationContext getAppContext() {
		return appContext;
	}
}
