/*
 * Builds socket appenders whose managers are registered under a name ending in a connection
 * number, so appenders to the same protocol, host and port can each get their own manager and
 * connection. build picks a holder by protocol and creates its factory data through a constructor
 * the holder exposes. It then looks up or creates the manager by name through
 * AbstractManager.getManager.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling;

import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.holders.DatagramHolder;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.holders.SSLHolder;
import com.zalmerio.plugins.impl.forwarders.log4j2.socket.pooling.holders.TCPHolder;

import java.io.Serializable;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractManager;
import org.apache.logging.log4j.core.appender.SocketAppender;
import org.apache.logging.log4j.core.net.AbstractSocketManager;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.core.net.TcpSocketManager;

/**
 * A socket appender that belongs to one of several pooled connections to the same host and port: each connection
 * number gets its own socket manager (log4j2 shares one manager per protocol, host and port otherwise).
 */
public class XPLGSocketAppender extends SocketAppender {

	protected XPLGSocketAppender(final String name, final Layout<? extends Serializable> layout, final AbstractSocketManager manager,
			final boolean ignoreExceptions, final boolean immediateFlush) {
		super(name, layout, null, manager, ignoreExceptions, immediateFlush, null);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder extends SocketAppender.Builder {

		/**
		 * Defaults to 0, and appenders built with the same protocol, host, port and number share
		 * one manager.
		 */
		protected int connectionNumber;

		public Builder setConnectionNumber(final int connectionNumber) {
			this.connectionNumber = connectionNumber;
			return this;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public SocketAppender build() {
			final Layout<? extends Serializable> layout = getLayout();
			// Without a layout or a name no appender is made, and the caller gets null rather than
			// an exception.
			if (layout == null || getName() == null) {
				return null;
			}
			// An unset protocol means TCP, and a reconnect delay of zero or less falls back to
			// log4j2's TCP default.
			final Protocol protocol = getProtocol() == null ? Protocol.TCP : getProtocol();
			final int port = getPort();
			final int reconnectDelayMillis = getReconnectDelayMillis() > 0 ? getReconnectDelayMillis() : TcpSocketManager.DEFAULT_RECONNECTION_DELAY_MILLIS;
			try {
				final Wrapper wrapper;
				final Object factoryData;
				switch (protocol) {
				case UDP:
					wrapper = DatagramHolder.getInstance();
					// UDP factory data takes no timeouts, reconnect delay or socket options. The
					// argument order of each newInstance call has to match the constructor that
					// its holder exposes.
					factoryData = wrapper.getFactoryDataConstructor().newInstance(getHost(), port, layout, getBufferSize());
					break;
				case SSL:
					wrapper = SSLHolder.getInstance();
					factoryData = wrapper.getFactoryDataConstructor().newInstance(getSslConfiguration(), getHost(), port, getConnectTimeoutMillis(),
							reconnectDelayMillis, getImmediateFail(), layout, getBufferSize(), getSocketOptions());
					break;
				default:
					wrapper = TCPHolder.getInstance();
					factoryData = wrapper.getFactoryDataConstructor().newInstance(getHost(), port, getConnectTimeoutMillis(),
							reconnectDelayMillis, getImmediateFail(), layout, getBufferSize(), getSocketOptions());
					break;
				}
				// For example, TCP with host h, port 514 and connection 2 gives the name
				// TCP:h:514:2. A name that is already registered returns its existing manager
				// instead of a new one.
				final String managerName = protocol.name() + ":" + getHost() + ':' + port + ':' + connectionNumber;
				final AbstractSocketManager manager = (AbstractSocketManager) AbstractManager.getManager(managerName,
						wrapper.getSocketManagerFactory(), factoryData);
				// UDP always flushes at once. Other protocols flush at once when buffered IO is
				// off or immediate flush is requested.
				final boolean immediateFlush = protocol == Protocol.UDP || !isBufferedIo() || isImmediateFlush();
				return new XPLGSocketAppender(getName(), layout, manager, isIgnoreExceptions(), immediateFlush);
			}
			catch (final ReflectiveOperationException e) {
				// Reflection failures surface as an unchecked exception, so build either returns a
				// complete appender or throws.
				throw new IllegalStateException("Could not create a pooled socket manager for " + getHost() + ":" + port, e);
			}
		}
	}
}
