/*
 * Holds the HTTP connection settings of a messaging client and builds the message executer that
 * uses them. The Properties constructor hands the properties to the superclass and then reads them
 * through the setters. Those setters replace null, empty or non-positive input with fixed
 * defaults. The executer reads the URL, protocol, host, port, context and compression flag once
 * when it is created, but reads the timeouts on every request.
 */
package zalmerio.common.messaging.http;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioHttpClientCommunication extends ZalmeRioClientCommunication {
    // properties
    protected String host = "localhost";
    protected int port = 30303;
    protected String context = "logeye";
    protected String protocol = "http";
    /**
     * When set, this base URL replaces protocol, host, port and context in the executer's request
     * address.
     */
    protected String zalmerioUrl;
    /**
     * Values of zero or below mean the executer leaves the connection's own timeout untouched; the
     * same holds for readTimeout.
     */
    protected int connectionTimeout = -1;
    protected int readTimeout = -1;
    protected boolean compressTraffic = true;
    protected boolean writeErrors = false;


    public ZalmeRioHttpClientCommunication() {
    }

    public ZalmeRioHttpClientCommunication(Properties prop) {
        super(prop);
        // after the field defaults, so that the node's own settings stand
        initilizeProperties();
    }

    @Override
    public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
        // Addressing settings are copied into the executer here, so later changes to host, port
        // and so on do not reach an executer already built.
        ZalmeRioHttpMessageExecuter exe = new ZalmeRioHttpMessageExecuter(this);
        exe.setWriteExceptions(this.isWriteErrors());
        return exe;
    }


    @Override
    protected void initilizeProperties() {
        super.initilizeProperties();

        setHost(prop.getProperty("host"));
        // A non-numeric port throws NumberFormatException out of the constructor, while "0" or a
        // negative port becomes 30303.
        setPort(Integer.parseInt(prop.getProperty("port", "30303")));
        setContext(prop.getProperty("context"));
        setProtocol(prop.getProperty("protocol"));
        setZalmerioUrl(prop.getProperty("zalmerioURL"));

        String compressTrafficStr = prop.getProperty("compressTraffic");
        // Anything except the exact text false turns compression on, including a missing key;
        // "False" still compresses because equals is case-sensitive.
        setCompressTraffic(compressTrafficStr == null || !compressTrafficStr.equals("false"));

        // A malformed timeout is swallowed, leaving the value from before (-1 unless set earlier).
        try {
            setConnectionTimeout(Integer.parseInt(prop.getProperty("connectionTimeout", "-1")));
        } catch (Exception e) {
        }

        try {
            setReadTimeout(Integer.parseInt(prop.getProperty("readTimeout", "-1")));
        } catch (Exception e) {
        }

        String writeErrors = prop.getProperty("writeErrors");
        // Same rule as compression, so a missing key turns error output on even though the field
        // starts as false.
        setWriteErrors(writeErrors == null || !writeErrors.equals("false"));
    }


    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        if (context != null && !context.equals(""))
            this.context = context;
        else this.context = "logeye";
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        if (host != null && !host.equals(""))
            this.host = host;
        else this.host = "127.0.0.1";
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // Zero or negative ports become 30303.
        if (port <= 0)
            this.port = 30303;
        else this.port = port;
    }


    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        if (protocol != null && !protocol.equals(""))
            this.protocol = protocol;
        else this.protocol = "http";
    }


    public String getZalmerioUrl() {
        return zalmerioUrl;
    }

    /**
     * No default is applied, so null or empty makes the executer build the address from the
     * separate parts.
     */
    public void setZalmerioUrl(String zalmerioUrl) {
        this.zalmerioUrl = zalmerioUrl;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isCompressTraffic() {
        return compressTraffic;
    }

    public void setCompressTraffic(boolean compressTraffic) {
        this.compressTraffic = compressTraffic;
    }


    public boolean isWriteErrors() {
        return writeErrors;
    }

    public void setWriteErrors(boolean writeErrors) {
        this.writeErrors = writeErrors;
    }
}
