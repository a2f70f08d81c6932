/*
 * Runs a command-line client that gathers properties from a classpath file, a working-directory
 * file and the arguments, connects through a message client built from them, and sends one request
 * for the named api. main turns "-key value" arguments into properties, init layers them over both
 * files and sets the process-wide SSL defaults, and start runs execute and exits with its result.
 * The prefix must be set before init, because it names both property files. execute consumes the
 * shared prop field: it reads connection keys, then removes them so only the remaining keys travel
 * with the request.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.messaging.ZalmerioMessageClient;
import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioSDKClient {
	
	protected Properties prop = new Properties();
	protected String prefix = "sdk";
	
	protected void init(Properties extProp) {
		// Each trust store setting keeps a value already given as a system property and falls back
		// to a default only when none exists.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", ".keystore"));
		System.setProperty("javax.net.ssl.trustStorePassword" ,System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		try {
			   final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			   HttpsURLConnection.setDefaultHostnameVerifier( new HostnameVerifier() {
			         public boolean verify(String hostname, SSLSession sslSession) {
			           return defaultVerifier.verify(hostname, sslSession);
			         }
			       });
			  // Null key and trust managers make the context use the default factories, so the
			  // trust store configured above applies to every later HTTPS connection.
			  SSLContext sc = SSLContext.getInstance("SSL");
		       sc.init(null, null, new java.security.SecureRandom());
		       HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {
			//ignore
		}
		
		// Each load puts its keys into the same map, so later sources override earlier ones for
		// duplicate keys.
		try {
			
			//sdkClient.properties
			//the order of loading the props
			//properties (internal)
			//properties (external)
			//passed properties
			InputStream in = getClass().getClassLoader().getResourceAsStream(prefix + "Client.properties");
			if (in != null) {
				try {
					prop.load(in);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					if (in != null) {
						in.close();
					}
				}
			}
			
			
			//properties (external)
			File f = new File(prefix + "Client.properties");
			if (f.exists()) {
				FileInputStream fin =null;
				try {
					fin = new FileInputStream(f);
					prop.load(fin);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					if (fin != null) {
						fin.close();
					}
				}
			}
			
			
			if (extProp != null) {
				// Arguments are applied last, so they override both files.
				prop.putAll(extProp);
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	
		
	}

	
	/**
	 * Arguments must come in "-key value" pairs; a key without the dash or without a following
	 * value ends the process with exit code 1. Example: {"-api", "\"do", "it\""} gives api = "do
	 * it": the opening quote is dropped, the next argument is joined with a space up to the one
	 * ending in a quote, and that quote is removed.
	 */
	private static Properties getArgumentsAsProperties(String args[]) {
		if (args == null || args.length == 0) {
			return new Properties();
		}
		Properties prop = new Properties();
		
		int i =0;
		while (i < args.length) {
			String key = args[i];
			if (key != null && key.startsWith("-")) {
				key = key.substring(1);
			}
			else {
				System.out.println("Unable to run sdk: Key value must be start with - character , parameter = " + args[i]);
				System.exit(1);
			}
			if (i >= args.length - 1) {
				System.out.println("Unable to run sdk: No value parameter was supplied for key " + key);
				System.exit(1);
			}
			String value = args[i+1];
			i += 2;
			if (value.startsWith("\"")) {
				value = value.substring(1);
				//check for escaped "
				value = value.replaceAll("\\\\\\\"", "[QUOTES]");
				boolean foundEnd = false;
				if (value.endsWith("\"")) {
					foundEnd = true;
				}
				// join the following arguments until the closing quote
				while (!foundEnd) {
					// An unclosed quote takes in every remaining argument and keeps their text as
					// given.
					if (i >= args.length) {
						break;
					}
					String val = args[i];
					i++;
					//check for escaped "
					val = val.replaceAll("\\\\\\\"", "[QUOTES]");
					
					value += " " + val;
					if (value.endsWith("\"")) {
						foundEnd = true;
					}
				}
				//remove last "
				if (foundEnd) {
					value = value.substring(0,value.length()-1);
				}
			}
			// Placeholders are decoded for quoted and unquoted values alike, so a value can carry
			// quotes, spaces, newlines and tabs.
			value = value.replaceAll("\\[QUOTES\\]", "\"");
			value = value.replaceAll("\\[SPACE\\]", " ");
			value = value.replaceAll("\\[NEW_LINE\\]", "\n");
			value = value.replaceAll("\\[TAB\\]", "\t");
			prop.setProperty(key, value);
		}
		
		return prop;
	}

	
	/**
	 * Exit code 0 means execute returned true, 1 anything else.
	 */
	public void start() {
		boolean result = execute();
		if (result) {
			System.exit(0);
		}
		else {
			System.exit(1);
		}
	}
	
	/**
	 * Returns false without contacting the server when api is missing or empty, or when any listed
	 * file does not exist.
	 */
	public boolean execute() {
		boolean result = true;
		String api = prop.getProperty("api");
		if (api == null || api.length() == 0) {
			System.out.println("Client: No api parameter was found");
			return false;
		}
		System.out.println("Client: start sdk client with api " + api);
		// Declared before the outer try so that both catch blocks see it; failures before
		// writeErrors is read are always printed as stack traces.
		boolean writeExceptions = true;
		try {

			// read files
			File[] files = null;
			String filesStr = prop.getProperty("files");
			if (filesStr != null && filesStr.length() > 0) {
				// files is a semicolon-separated list of paths, for example "a.txt;b.txt".
				String[] filesArr = filesStr.split(";");
				files = new File[filesArr.length];
				for (int i = 0; i < filesArr.length; i++) {
					files[i] = new File(filesArr[i]);
					if (!files[i].exists()) {
						System.out.println("File not found " + files[i]);
						return false;
					}
				}
			}

			ZalmerioClientManager clientMgr = new ZalmerioClientManager();
			ZalmerioMessageClient zalmerioClient = null;
			boolean isConnected = false;
			try {
				zalmerioClient = (ZalmerioMessageClient) clientMgr.createClient(prop);
				if (zalmerioClient == null) {
					return false;
				}

				// Only the exact value "false" switches stack traces to a one-line message.
				writeExceptions = (!prop.getProperty("writeErrors", "true").equals("false"));

				zalmerioClient.connect();

				ZalmeRioClientCommunication comm = zalmerioClient.getComm();

				// Set only after connect and getComm succeed, so close runs only for a connection
				// that was opened.
				isConnected = true;

				// remove all relevant otherwise they will be sent as custom
				// properties to handler
				prop.remove("zalmerioURL");
				prop.remove("user");
				prop.remove("password");
				prop.remove("api");
				prop.remove("files");

				PropertiesProducerHandler handler = new PropertiesProducerHandler(api, prop);
				handler.setFiles(files);
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);

				if (handler.hasError()) {
					String error = handler.getError();
					// An error flag without a message is turned into the handler's exception and
					// reported through the catch below.
					if (error == null) {
						throw handler.createException();
					}
					// The server's "Handler is null" text is reported as an unknown api.
					if (error.indexOf("Handler is null") >= 0) {
						System.out.println("Server error: unknown api " + api);
						result = false;
					} else {
						System.out.println("Server error: " + error);
						result = false;
					}
				} else {
					ZalmeRioMessage response = handler.getResponse();
					String printResponse = prop.getProperty("printResponse", "false");
					// Output requires printResponse "true"; only responseType "string" (the
					// default) produces text, as the properties followed by the data on a new
					// line.
					if (response != null && "true".equals(printResponse)) {
						String msg = null;
						String resultType = prop.getProperty("responseType", "string");
						if ("string".equals(resultType)) {
							msg = (response.getProperties() == null ? "" : response.getProperties())
									+ (response.getData() == null ? "" : "\n" + response.getData());
						}
						if (msg != null) {
							System.out.println(msg);
						}
					}
				}

			} catch (Exception e) {
				if (writeExceptions) {
					e.printStackTrace();
				} else {
					// Prints the cause's message when there is one, otherwise the exception's own.
					Throwable t = e;
					if (e.getCause() != null) {
						t = e.getCause();
					}
					System.out.println(t.getMessage());
				}
				result = false;

			} finally {
				if (isConnected && zalmerioClient != null) {
					zalmerioClient.close();
				}
			}
		} catch (Exception e) {
			if (writeExceptions) {
				e.printStackTrace();
			} else {
				Throwable t = e;
				if (e.getCause() != null) {
					t = e.getCause();
				}
				System.out.println(t.getMessage());
			}
			result = false;
		}
		System.out.println("Client: finished sdk client with api " + api);

		return result;
	}

	
	public static void main(String[] args) {

		Properties prop = getArgumentsAsProperties(args);
		
		ZalmeRioSDKClient client = new ZalmeRioSDKClient();
		client.init(prop);
		client.start();
		
	}
	
	
	


	public String getPrefix() {
		return prefix;
	}


	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	

	
}
