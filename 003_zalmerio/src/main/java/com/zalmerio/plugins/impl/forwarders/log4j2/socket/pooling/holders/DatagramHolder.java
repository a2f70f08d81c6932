/*
 * Holds one shared Wrapper, created when the class loads, for log4j's datagram socket manager and
 * its factory-data constructor taking a String, int, Layout and int.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.holders;

import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.Wrapper;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.net.DatagramSocketManager;

public class DatagramHolder {

	private static final Wrapper instance = new Wrapper(DatagramSocketManager.class, "org.apache.logging.log4j.core.net.DatagramSocketManager$FactoryData", new Class[] {String.class, int.class, Layout.class, int.class});

	public static Wrapper getInstance() {
		
		return instance;
	}
}
