/*
 * Uses reflection to reach a log4j socket manager's static FACTORY field and the declared
 * constructor of a nested factory-data class, making both accessible so managers can be built
 * through the factory. Both lookups run once, in the constructor. Any failure is swallowed and
 * leaves that field null, so callers must check each getter's result for null.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.apache.logging.log4j.core.appender.ManagerFactory;

public class Wrapper {

	protected ManagerFactory socketManagerFactory;
	protected Constructor<?> factoryDataConstructor;
	
	public Wrapper(final Class<?> socketManagerClass,
			
			final String dataFactoryClassName,
			final Class<?>... dataFactoryClassTypes) {
		
		socketManagerFactory = createSocketManagerFactory(socketManagerClass);
		factoryDataConstructor = createConstructor(dataFactoryClassName, dataFactoryClassTypes);
	}
	
	public ManagerFactory getSocketManagerFactory() {
		return socketManagerFactory;
	}

	public Constructor<?> getFactoryDataConstructor() {
		return factoryDataConstructor;
	}
	
	private static ManagerFactory createSocketManagerFactory(final Class<?> socketManagerClass) {
		
		try {
			
			final Field factoryField = socketManagerClass.getDeclaredField("FACTORY");
			factoryField.setAccessible(true);
			return (ManagerFactory)factoryField.get(null);
		}
		catch (final Throwable e) {}
		return null;
	}
	
	private static Constructor<?> createConstructor(final String className, final Class[] classTypes) {
		
		try {
			
			final Class<?> factoryDataClass = Class.forName(className);
			// The parameter types must match the nested class's declared constructor exactly and
			// in order, or the lookup throws and null is returned.
			final Constructor<?> tcpFactoryDataConstructor = factoryDataClass.getDeclaredConstructor(classTypes);
			tcpFactoryDataConstructor.setAccessible(true);
			return tcpFactoryDataConstructor;
		}
		catch (final Throwable e) {}
		return null;
	}
}
