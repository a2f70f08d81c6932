package zalmerio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Server;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.web.ZalmerioWebServer;

/**
 * A temporary copy of the shipped program root (root/) for the tests of one JVM. Call init() before the first use of
 * Configuration: it sets zalmerio.dev.root.path, which Configuration reads once.
 */
public final class TestRoot
{
	/**
	 * Null until the first init(). It is then kept for the whole JVM, so files written by one test
	 * remain for the next.
	 */
	private static Path root;

	public static synchronized Path init()
	{
		// Later calls return the same directory without copying again.
		if(root != null) return root;
		try
		{
			// Resolved against the working directory.
			Path source = Paths.get("root").toAbsolutePath();
			root = Files.createTempDirectory("zalmerio-root");
			try(Stream<Path> files = Files.walk(source))
			{
				// Files.walk yields each directory before its contents, so target directories
				// exist before their files are copied.
				for(Path p : (Iterable<Path>)files::iterator)
				{
					// The source itself relativizes to an empty path and maps to root.
					Path target = root.resolve(source.relativize(p).toString());
					if(Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target);
				}
			}
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// Must run before the first Configuration access, which reads this property only once.
		System.setProperty("zalmerio.dev.root.path", root.toString());
		// the program's HTTP port: a free one, so that no test relies on its own JVM serving 30303
		Configuration.getInstance().setDefaultHttpPort(String.valueOf(freePort()));
		return root;
	}

	/** A free loopback port. */
	public static int freePort()
	{
		// The socket is closed on return, so the port is only likely, not guaranteed, to be free
		// when used.
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the lines as the root's custom properties (no lines: removes them) and reloads the program's properties. */
	public static void customProperties(String... lines) throws IOException
	{
		// The custom file sits next to the default properties file with the suffix ".custom".
		String props = Configuration.ZALMERIO_ROOT_PATH + PropertyManager.DEFAULT_PATH;
		Path custom = Paths.get(props + ".custom");
		if(lines.length == 0) Files.deleteIfExists(custom);
		else Files.writeString(custom, String.join("\n", lines));
		// Reloads so the change takes effect without a restart.
		Configuration.getInstance().getPropertiesManager().setConfiguration(props);
	}

	/** Runs the action with user.dir (where zalmerioInit.prop is kept) set to dir. */
	public static void inUserDir(Path dir, Runnable action)
	{
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try
		{
			action.run();
		}
		finally
		{
			// Restored even when the action throws.
			System.setProperty("user.dir", userDir);
		}
	}

	/**
	 * Starts a second web server on a free loopback port as the cloud node id of conf/general/cloud.xml, with a realm
	 * user that logs in to it. The site starts first: the user is added to its realm.
	 */
	public static Server startNode(String id, String name, String user, String password) throws Exception
	{
		Path root = init();
		// The site is started before the user is added, so the user lands in its realm.
		SiteManagment.getInstance();
		// The display name is the user with the first letter upper-cased: "bob" becomes "Bob". An
		// empty user throws.
		ZalmerioSecurityManager.getInstance().getZalmerioRealm().addUser(new ZalmerioUser(user, Character.toUpperCase(user.charAt(0)) + user.substring(1)), password);
		int port = freePort();
		Server server = ZalmerioWebServer.start(port);
		Path cloud = root.resolve("conf/general/cloud.xml");
		// Existing nodes are kept and the new one is appended, so repeated calls add nodes.
		String nodes = Files.exists(cloud) ? Files.readString(cloud).replace("<Cloud>", "").replace("</Cloud>", "") : "";
		Files.writeString(cloud, "<Cloud>" + nodes + "<Node id=\"" + id + "\" name=\"" + name + "\" host=\"127.0.0.1\" port=\"" + port
				+ "\" user=\"" + user + "\" password=\"" + password + "\" readTimeout=\"20000\"/></Cloud>");
		return server;
	}

	/** A TLS context whose key is a new self-signed certificate, trusting only that certificate. */
	public static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		// Valid from one minute ago to one hour ahead, which tolerates a small clock skew.
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 60000), new Date(now + 3600000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// An empty store must be loaded before entries can be set.
		store.load(null, null);
		store.setKeyEntry("key", pair.getPrivate(), password, new Certificate[] { cert });
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust comes from the same store, so only this certificate is trusted.
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}
}
