/*
 * Holds one shared Wrapper, created when the class loads, for log4j's TCP socket manager and its
 * factory-data constructor, matched by the eight parameter types listed.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.holders;

import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.Wrapper;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.net.SocketOptions;
import org.apache.logging.log4j.core.net.TcpSocketManager;

public class TCPHolder {

	private static final Wrapper instance = new Wrapper(TcpSocketManager.class, "org.apache.logging.log4j.core.net.TcpSocketManager$FactoryData", new Class[] {String.class, int.class, int.class, int.class, boolean.class, Layout.class, int.class, SocketOptions.class});

	public static Wrapper getInstance() {
		
		return instance;
	}

}
