package com.zalmerio.cloud.appengine.connection;

import com.zalmerio.cloud.appengine.conf.DriverConfiguration;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.utils.CloudUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs the ClientLogin exchange and trades the resulting token for an App Engine session cookie.
 * After close() the instance refuses any further login.
 */
public class AppEngineConnect {

    //-------------------- Constants ---------------------------

    // Google constants
    private static final String CLIENT_LOGIN =
            DriverConfiguration.getInstance().getProperty(DriverConfiguration.PROP_URL_CLIENT_LOGIN);
    
    private static final String APP_ENGINE_URL =
            DriverConfiguration.getInstance().getProperty(DriverConfiguration.PROP_URL_APP_ENGINE) + "/_ah/login?auth=";
    
    private static final String CL_ACCOUNT_TYPE = "accountType";
    private static final String CL_EMAIL = "Email";
    private static final String CL_PASSWORD = "Passwd";
    private static final String CL_SERVICE = "service";
    private static final String CL_SOURCE = "source";
    private static final String DEFAULT_ACCOUNT_TYPE = "HOSTED_OR_GOOGLE";
    private static final String SERVICE_TYPE = "ah";

    private static final int SUCCESS_RESPONSE = 200;

    // Cookie constants
    private static final String COOKIE_TAG = "SACSID";

    // Content constants
    private static final String AUTH_TOKEN = "Auth=";

    private DefaultHttpClient client;
    private boolean isClosed = false;

    /**
     * Close any underlying resources.
     */
    public void close() {

        isClosed = true;

        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    /**
     * Check if the class was closed.
     * @return true if was closed.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Authenticate with the client login service.
     * This method provides a client login authentication method to
     * log in with a Google account to gain access to google
     * services like App Engine. Logging in with google's client login
     * service generates an authentication token which is used to generate
     * a specific cookie for a specific service.
     *
     * This method generates a Cookie for https://appengine.google.com.
     *
     * @param email - the mail address to which the user belongs.
     * @param password -the password for the specified account.
     * @param source - the name of the client software sending the authentication
     * request.
     * @param accountType - the account type to login to. Default is "HOSTED_OR_GOOGLE".
     * @return the SACSID cookie value.
     * @throws CloudException in case something went wrong during the process.
     */
    public String clientLogin(String email, String password, String source,
            String accountType) throws CloudException {

        if (isClosed) {
            throw new CloudException("This instance was closed and cannot be used.");
        }
        // Each call gets a fresh client, and the finally block shuts it down and nulls the field.
        // Outside a running call, close() therefore finds nothing to shut down.
        this.client = new DefaultHttpClient();
        String wrapClientStr = DriverConfiguration.getInstance().getProperty("connect.httpClient.wrapClient");
        // Only the exact string "false" disables wrapping. null, "False" or any other value keeps
        // it on.
        boolean wrapClient = (wrapClientStr == null) || (!wrapClientStr.equals("false"));
        if (wrapClient) {
            this.client = CloudUtils.wrapClient(client);
        }
        try {
            HttpPost clPost = new HttpPost(CLIENT_LOGIN);
            List <NameValuePair> loginProps = new ArrayList<NameValuePair>();
            // A null accountType falls back to HOSTED_OR_GOOGLE. Any other value is sent
            // unchanged.
            loginProps.add(new BasicNameValuePair(CL_ACCOUNT_TYPE, accountType == null ? DEFAULT_ACCOUNT_TYPE :accountType));
            loginProps.add(new BasicNameValuePair(CL_EMAIL, email));
            loginProps.add(new BasicNameValuePair(CL_PASSWORD, password));
            loginProps.add(new BasicNameValuePair(CL_SERVICE, SERVICE_TYPE));
            loginProps.add(new BasicNameValuePair(CL_SOURCE, source));
            clPost.setEntity(new UrlEncodedFormEntity(loginProps , "UTF-8"));

            // Execute the request.
            HttpResponse response = client.execute(clPost);
            
            // The catch block below catches this CloudException and rethrows it as the cause of a
            // generic one.
            if (response.getStatusLine().getStatusCode() != SUCCESS_RESPONSE) {
                throw new CloudException("Failed to login to clientLogin in order to " +
                        "authenticate. Response status code: " + response.getStatusLine().getStatusCode());
            }

            // Parse the response for the authorization token.
            String authToken = getAuthToken(response.getEntity().getContent());
            if (authToken == null) {
                throw new CloudException("Failed to get the auth token");
            }
            // Aborting releases the connection still held by the unread response, so the second
            // request can run on the same client.
            clPost.abort();

            // Use the generated auth token to get a SACSID cookie.
            clPost = new HttpPost(APP_ENGINE_URL + authToken);
            response = client.execute(clPost);

            Cookie cookie = null;
            // The cookie is taken from the client's cookie store, not from the response body. The
            // first cookie whose name starts with "SACSID" is returned, and the finally block
            // still runs on that return.
            for (Object obj : client.getCookieStore().getCookies()) {
                cookie = (Cookie) obj;
                if (cookie.getName().startsWith(COOKIE_TAG)) {
                    return cookie.getValue();
                }
            }
            clPost.abort();
        } catch (Exception e) {
            throw new CloudException("An error occured while trying to connect " +
                    "to Google account." ,e);
        } finally {
            client.getConnectionManager().shutdown();
            client = null;
        }
        // Reached when no such cookie was set. Callers must treat null as a failed login.
        return null;
    }

    /**
     * Parse the response for the authorization token.
     * @param in - the inputStream with the parsed authorization token.
     * @return the authorization token.
     * @throws IOException in case of a network exception.
     */
    private String getAuthToken(InputStream in) throws IOException {

        String authToken = null;

        // Bytes are decoded with the platform default charset.
        LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(in)));
        String currLine = null;
        try {
            currLine = reader.readLine();
            while (currLine != null) {
                currLine = currLine.trim();

                // Lines are trimmed first, so "  Auth=abc123" yields "abc123". Only the first
                // match counts, and null is returned when no line matches.
                if (currLine.startsWith(AUTH_TOKEN)) {
                    authToken = currLine.substring(AUTH_TOKEN.length());
                    break;
                }
                currLine = reader.readLine();
            }
        } finally {
            reader.close();
        }
        return authToken;
    }
}
