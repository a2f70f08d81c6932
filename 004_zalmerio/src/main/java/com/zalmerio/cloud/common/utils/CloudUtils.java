package com.zalmerio.cloud.common.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class CloudUtils {

	/**
	 * Wraps the given client: a new client on the same connection manager and parameters,
	 * whose https connections go through the SSL socket factory (certificates and host names verified).
	 * @param base the client to wrap
	 * @return the wrapping client
	 */
	@SuppressWarnings("deprecation")
	public static DefaultHttpClient wrapClient(DefaultHttpClient base) {
		ClientConnectionManager ccm = base.getConnectionManager();
		SchemeRegistry sr = ccm.getSchemeRegistry();
		// This changes the base client's own registry, so the base client uses this https scheme
		// too.
		sr.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		// Both clients share one connection manager, so shutting it down closes connections for
		// both.
		return new DefaultHttpClient(ccm, base.getParams());
	}
}
