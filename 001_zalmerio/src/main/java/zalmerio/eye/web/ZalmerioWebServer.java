package zalmerio.eye.web;

import org.apache.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The web layer of the server (Jetty, context /logeye): the message endpoint /logeye/message/messageApi.jsp, the
 * HTTP listener endpoint /logeye/api/logger.jsp and, under the rest of /logeye/api/*, the JAX-RS resources (Jersey)
 * of the packages in REST_PACKAGES.
 */
public class ZalmerioWebServer
{
	public static final String CONTEXT = "/logeye";
	public static final String[] REST_PACKAGES = {"zalmerio.middleware.rest", "zalmerio.flux.middleware.rest"};
	private static final Logger log = Logger.getLogger(ZalmerioWebServer.class);

	/** Starts serving on the port; the started server, or null when it could not start. */
	public static Server start(int port)
	{
		Server server = new Server(port);
		// SESSIONS turns on HTTP session support for every servlet of the context.
		ServletContextHandler context = new ServletContextHandler(CONTEXT, ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new MessageApiServlet()), "/message/messageApi.jsp");
		context.addServlet(new ServletHolder(new HttpListenerServlet()), "/api/logger.jsp");
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().packages(REST_PACKAGES))), "/api/*");
		server.setHandler(context);
		try
		{
			server.start();
			log.info("web server is up on port " + port);
			return server;
		}
		catch(Exception e)
		{
			log.error("Failed to start the web server on port " + port, e);
			try
			{
				// Stops whatever parts did start; the caller only gets null, so nothing else would
				// stop them.
				server.stop();
			}
			catch(Exception stopFailure)
			{
				log.error("Failed to stop the web server that did not start", stopFailure);
			}
			return null;
		}
	}
}
