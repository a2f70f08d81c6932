/*
 * Abstract base for data sources that keeps shared state for its subclasses. initialize takes a
 * logger from the service manager and records when initialization happened. The last error is kept
 * as an XplgResponse and is replaced whole by setLastErrorMessage. Subclasses serialize work per
 * key through lockResource and unLockResource, which use a static map of fair reentrant locks
 * shared by every instance in the JVM; each lockResource must be paired with an unLockResource on
 * the same thread.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSource;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractDataSource implements DataSource {
    
    protected Object lastRef;

    /**
     * holds last response and/or error returned from data source.
     * Use setLastErrorMessage in order to update last error message.
     */
    protected XplgResponse lastError = new XplgResponse();

    protected ZalmeRioLogger log;
    
    protected Instant initializationTimestamp;

    public abstract int getMinNumberOfLines();
    
    protected boolean initMode = false;
    
    protected int initCounter = 0;
    
    /**
     * Static, so two instances that use the same key block each other; entries are never removed
     * here, so each distinct key keeps its lock for the life of the process.
     */
    private static Map<String, Lock> lockMap = new ConcurrentHashMap<>();
    
    public abstract List<DataSourceLogType> getAllAccessibleLogs();
    
    @Override
    public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
        // log and initializationTimestamp stay null until this runs, so an override that skips it
        // leaves them null; the result is always true.
        log = serviceManager.getLogger(getClass());
        initializationTimestamp = Instant.now();
        return true;
    }

    @Override
    public XplgResponse getLastErrorMessage() {
        return lastError;
    }
    
    /***
     * will update lastError object based on exception
     * @param ex the exception whose message is recorded
     */
    public void setLastErrorMessage(Exception ex) {
        // Passing a null exception throws NullPointerException here, and an exception with no
        // message records a null text.
        setLastErrorMessage(ex.getMessage(), ex);
    }

    public void setLastErrorMessage(String lastErrorMessage, Exception ex) {
        // Builds a new response stamped with the current epoch-millisecond time instead of
        // changing the old one, so a response obtained earlier from getLastErrorMessage keeps its
        // old values.
        this.lastError = new XplgResponse(System.currentTimeMillis(), false, lastErrorMessage, ex);
    }

    public void setInitModeON() {
        this.initMode = true;
    }

    public void setInitModeOFF() {
        this.initMode = false;
    }

    protected void lockResource(String logUniqueKey) {
        // atomically create the lock so concurrent callers share the same instance
        Lock curr = lockMap.computeIfAbsent(logUniqueKey, key -> new ReentrantLock(true));
        // The lock is fair, so waiting threads get it roughly in arrival order; it is reentrant,
        // so a thread that locks the same key twice must unlock it twice.
        curr.lock();
    }
    
    protected void unLockResource(String logUniqueKey) throws PluginException {
        // PluginException is thrown only for a key that was never locked; unlocking from a thread
        // that does not hold the lock makes ReentrantLock throw IllegalMonitorStateException.
        Lock curr = lockMap.get(logUniqueKey);
        if(curr == null) {
            throw new PluginException("tried to release lock that doesn't exist " + logUniqueKey);
        }
        curr.unlock();
    }

}
