/*
 * Base for data sources that pull time-stamped events from a cloud service over HTTP into a local
 * buffer and hand them out one at a time. Initialization, through init with a ready config or
 * initialize parsing JSON configuration, stores the HTTP service, runs
 * customInitializationForPlugin, then builds a reference whose initial point comes from the
 * timeToGoBack form field. getNext refills an empty buffer by stepping forward in time windows
 * from the reference's last pulled point until events arrive or initializationTimestamp is
 * reached. The reference, serialized as JSON, is what getRef and gotoRef exchange to resume;
 * moving backward is not supported.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractEvent;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractReferenceModel;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.EventThin;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataSourceReference;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCloudDataSource <T extends BaseConfig> extends AbstractDataSource {

    /**
     * Form-data key read by getDecodedTimeToGoBack.
     */
    public static final String TIME_TO_GO_BACK = "timeToGoBack";
    public static final String XPLG_LOAD_ALL_LOG_TYPES =  "XPLG_LOAD_ALL_LOG_TYPES";

    /**
     * findAndRegisterModules adds every Jackson module found on the classpath. This same mapper
     * parses the config and writes and reads the reference.
     */
    protected ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
    /**
     * Events fetched but not yet returned, taken from the front by getNextDataElement; gotoRef and
     * a failed load both empty it.
     */
    protected LinkedList<AbstractEvent> buffer = new LinkedList<>();
    /**
     * Position state: the initial point from config, the last point pulled and the last event
     * returned. Stays null until buildReferenceFromConfigFile or gotoRef sets it.
     */
    protected AbstractReferenceModel reference = null;
    protected T config = null;

    protected static final int MAX_RETRY_ATTEMPTS = 3;

    private static final int DAY_IN_SECONDS = 86_400;

    /**
     * In init mode each pull window spans one day instead of the configured pulling time frame.
     */
    private static final int TIME_PERIOD_FOR_INITIAL_BUFFER = DAY_IN_SECONDS;
    /**
     * Seven days in milliseconds, 604,800,000, used when timeToGoBack cannot be decoded.
     */
    private static final long DEFAULT_TIME_FOR_BUFFER_IF_NOT_INITIALIZED = 7 * DAY_IN_SECONDS * 1000L; // seven days;

    public T getConfig() {
        return config;
    }

    /**
     * True only in init mode once lines already returned plus lines buffered exceed
     * getMinNumberOfLines. For example, with a minimum of 100, 60 returned and 41 buffered give
     * 101 > 100, so pulling stops.
     */
    protected boolean noMoreLinesRequiredForInit( ) {
        return initMode && (initCounter + buffer.size())> getMinNumberOfLines();
    }

    /**
     * Initialization path for a config object the caller has already built; it passes null
     * configuration details to the parent. The steps run in order: HTTP service, parent
     * initialize, store the config, subclass hook, build the reference. A false at any step skips
     * the rest and is returned, and any exception comes back wrapped in a RuntimeException.
     */
    public boolean init( T simplePluginConfigObject, ServiceManager serviceManager ) {
    	
        try {

            zalmerioHttpService = serviceManager.getZalmerioHttpSerivce();

            boolean isSuccessful = super.initialize( null, serviceManager );

            if ( isSuccessful ) {

	            //the actual self initiation
	            this.config = simplePluginConfigObject;
	
	            // The hook runs after config is stored so it can read it.
	            isSuccessful = customInitializationForPlugin();
	
            }
            
			if ( isSuccessful ) {

				//need to set reference, this can only be done once both the 
				//simplePLuginConfigObject as well as the custom methods are fully initialized
				buildReferenceFromConfigFile();

			}
			
			return isSuccessful;

       } catch ( Exception ex ) {

            throw new RuntimeException( "failed to initialize plugin", ex );

        }

    }

    /**
     * Same order as init, except the config is parsed from confFile's JSON content. A missing file
     * or missing content throws, and the caller sees that as the wrapping RuntimeException.
     */
    @Override
    public boolean initialize( ConfigurationDetails confFile, ServiceManager serviceManager ) {
    	
        try {
        	
            this.zalmerioHttpService = serviceManager.getZalmerioHttpSerivce();

            boolean isSuccessful = super.initialize( confFile , serviceManager );

            if ( isSuccessful ) {

	            //the actual self initiation
	            buildConfigObjectFromConfigFile( confFile );
	
	            isSuccessful = customInitializationForPlugin();
	
            }
            
			if ( isSuccessful ) {

				//need to set reference, this can only be done once both the 
				//simplePLuginConfigObject as well as the custom methods are fully initialized
				buildReferenceFromConfigFile();

			}
			
			return isSuccessful;

        } catch ( Exception ex ) {
        	
            throw new RuntimeException ( "failed to initialize plugin", ex );
            
        }
        
    }

    /**
     * Rejects a null file or null content before parsing, then maps the JSON onto the subclass's
     * config class; a malformed document throws a Jackson exception.
     */
    protected void buildConfigObjectFromConfigFile( ConfigurationDetails confFile ) throws Exception {
    	
        //parsing the configuration content into the config object
        if ( confFile == null || confFile.getContent() == null ) {
        	
            throw new RuntimeException( "no conf file was provided or the content was null" );
            
        }
        
        this.config = (T) mapper.readValue( confFile.getContent(), getConfigClassType() );
        
    }
    
    /**
	 * this method will create a new reference and set its initial point according to the config object.
	 * 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	protected void buildReferenceFromConfigFile() throws IllegalAccessException, InstantiationException {

		// newInstance needs an accessible no-argument constructor on the reference class;
		// otherwise the exception travels up to init or initialize, which wrap it.
		reference = getReferenceClassType().newInstance();
		reference.setInitialPointFromConfig( getInitialTimestamp() );

	}

    /**
     * Start of the pull in epoch milliseconds. An absent timeToGoBack or INF gives the last valid
     * point, which is now minus the valid time frame; any other value gives now minus the decoded
     * milliseconds. A part that Long.decode rejects falls back to seven days ago. For example, a
     * decoded 3,600,000 gives one hour before now.
     */
    private long getInitialTimestamp() {
        long timeStamp = 0L;

        try {
            long millisToGoBack = getDecodedTimeToGoBack();

            if (millisToGoBack == -1) {
                timeStamp = getLastValidPoint().toEpochMilli();
            } else {
                timeStamp = Instant.now().minus(millisToGoBack, ChronoUnit.MILLIS).toEpochMilli();
            }
        }catch (NumberFormatException e) {
            log.error("initial timeToGoBack wasn't provided, using 7 DAYS ");
            long millisToGoBack = DEFAULT_TIME_FOR_BUFFER_IF_NOT_INITIALIZED;
            timeStamp = Instant.now().minus(millisToGoBack, ChronoUnit.MILLIS).toEpochMilli();
        }
        return timeStamp;
    }

    /**
     * Returns -1 as the marker for no fixed offset, which getInitialTimestamp checks for.
     * Long.decode also accepts hex (0x) and octal (leading 0) forms, so a part of 010 decodes to
     * 8.
     */
    private Long getDecodedTimeToGoBack() {
        String timeToGoBack = (String) config.getFormData().get(TIME_TO_GO_BACK);
        if ( timeToGoBack ==null || "INF".equals( timeToGoBack)) {
            return -1L ;
        }
        //the millis to go back are the third underscore-separated part
        return Long.decode(timeToGoBack.split("_")[2]);
    }

    /**
     * Instantiated by reflection in buildReferenceFromConfigFile, and also the Jackson target when
     * gotoRef parses a reference.
     */
    protected abstract Class<? extends AbstractReferenceModel> getReferenceClassType();
    
    protected abstract Class<T> getConfigClassType();

    /**
     * Runs after config is set and before the reference is built. Returning false makes init or
     * initialize return false and leaves no reference built.
     */
    protected abstract boolean customInitializationForPlugin();
    
    /**
     * Name passed to lockResource and unLockResource around locked HTTP sends.
     */
    protected abstract String getLogIdentificationString();

    /**
     * Refills the buffer only when isRefreshRequired asks for it, then returns the head event as a
     * DataResult, where null means nothing is available now. Any exception is recorded with
     * setLastErrorMessage and becomes null, so only the last error tells a failure apart from an
     * empty source.
     */
    @Override
    public DataResult getNext() throws Exception {
    	
        try {
        	
			//first we will make sure that the buffer is not empty
			//in case it is we will load stuff into it
			if ( isRefreshRequired() ) {

				loadDataIntoBuffer();

			}

			//and then lets get the first object in the queue
			if( buffer.isEmpty() ) {

				return null;

			}

			return getNextDataElement();
        }catch (Exception e) {
            setLastErrorMessage(e);
            return null;
        }

    }

    /**
     * Removes the head event and moves the reference to it before converting, so a later getRef
     * records the event just returned. In init mode every call raises initCounter.
     */
    private DataResult getNextDataElement() {
        //and then lets get the first object in the queue
        AbstractEvent event = buffer.pollFirst();
        if ( event != null ) {
            //now set the reference to point to this event
            reference.setEvent( convertEventToThinEvent(event) );
        }
        //increase the counter
        if ( initMode ) {
            initCounter ++;
        }
        return convertEventObjectToDataResult(event);
    }

    /**
     * Builds the form of an event that the reference keeps and that getRef serializes.
     */
    protected abstract EventThin convertEventToThinEvent(AbstractEvent event);

    protected abstract DataResult convertEventObjectToDataResult(AbstractEvent event);

    /**
     * Resumes from the last point pulled; on the first load after initialization that point is
     * null, so it starts from the initial point computed from timeToGoBack.
     */
    private void loadDataIntoBuffer() throws Exception {

        Instant lastTimeChecked = reference.getLastPointPulled();

        if ( lastTimeChecked == null ) {

            loadBufferThatBeginsFrom(Instant.ofEpochMilli( reference.getInitialPointFromConfig()));

        } else {

            loadBufferThatBeginsFrom(lastTimeChecked);

        }
    }

    /**
     * Steps forward from timestamp through back-to-back windows and loads each one until a window
     * yields events. For example, a configured 600 s window, a start of 10:00 and initialization
     * at 10:25 give the windows 10:00–10:10, 10:10–10:20 and 10:20–10:25; if all are empty, the
     * reference's last point ends at 10:25 and the next load starts there.
     */
    protected void loadBufferThatBeginsFrom(Instant timestamp) throws Exception {

        // Taken from config outside init mode; init mode replaces it with one day.
        long timePeriodForBuffer = config.getInitialTimeFrameForPullingInSeconds();

        if ( initMode ) {

            timePeriodForBuffer = TIME_PERIOD_FOR_INITIAL_BUFFER;

        }

        // The loop-end check compares against initializationTimestamp by reference (!=). That
        // works after clipping, because the clip assigns that very object; an equal but separate
        // Instant is caught instead by the equals check on the next pass.
        Instant timeFrameEnd = timestamp;
        Instant timeFrameStart;

        //now we will build the correct interval that we will use for the search
        do {

            timeFrameStart = timeFrameEnd;

            timeFrameEnd = timeFrameStart.plus(timePeriodForBuffer, ChronoUnit.SECONDS);

            // No window reaches past initializationTimestamp.
            if (timeFrameEnd.isAfter(initializationTimestamp)) {

                timeFrameEnd = initializationTimestamp;

            }

            // A zero-length window means the start has caught up with initializationTimestamp; the
            // loop also stops once init needs no more lines.
            if (timeFrameStart.equals(timeFrameEnd) || noMoreLinesRequiredForInit() ) {

                break;

            } else {

                // The subclass fills buffer and reports failures through lastError.
                loadEventsWithinTimeFrame(timeFrameStart, timeFrameEnd);

                //in case there's any error, make sure to emtpy the buffer
                if (StringUtils.isNotEmpty(this.lastError.getMessage())){

                    // Rewinds the end to the window start, so the stored last point is the start
                    // of the failed window and the next load retries that window.
                    timeFrameEnd = timeFrameStart;
                    buffer.clear();
                    break;

                }
            }
        }
        while (buffer.isEmpty() && timeFrameEnd != initializationTimestamp );

        //now lets update the reference
        reference.setLastPointPulled(timeFrameEnd);
    }

    protected abstract void loadEventsWithinTimeFrame(Instant timeFrameStart, Instant timeFrameEnd) throws Exception;

    /**
     * Once init needs no more lines there is no refresh even if the buffer is empty, so getNext
     * returns null. Otherwise a refresh happens exactly when the buffer is empty.
     */
    protected boolean isRefreshRequired() {

        if ( noMoreLinesRequiredForInit() ) {

            return false;

        }

        return buffer.isEmpty();

    }

    /**
     * Drops buffered events and replaces the reference with one parsed from the JSON string. If
     * its last point lies before the valid time frame, it is pulled forward; parse errors
     * propagate to the caller.
     */
    @Override
    public void gotoRef(DataSourceReference reference) throws Exception {

        log.debug("go to ref was invoked with the reference : " + reference.getReference() );

        buffer.clear();
        this.reference = convertEventObjectToDataSourceReference(reference);

        if ( isReferenceBroken() ) {

            log.error( "dataRef was broken. the old reference was : " + reference.getReference() );
            fixReference();

        }

    }

    /**
     * Clamps the last point pulled so it is no earlier than getLastValidPoint, and a null point is
     * set to that bound. For example, with a 3600 s frame, a last point two hours ago becomes one
     * hour ago.
     */
    protected void fixReference() {

        Instant newRefPoint = reference.getLastPointPulled();

        Instant lastValidPoint = getLastValidPoint();

        if ( newRefPoint != null ) {

            if (newRefPoint.isBefore(lastValidPoint)){

                newRefPoint = lastValidPoint;

            }

        } else {

            newRefPoint = lastValidPoint;

        }

        reference.setLastPointPulled( newRefPoint );

    }

    /**
     * Serializes the current reference to JSON. A JsonProcessingException, which is an
     * IOException, is logged and turns into null instead of being thrown.
     */
    @Override
    public DataSourceReference getRef() {

        try {

            return convertEventObjectToDataSourceReference(reference);

        } catch (IOException e) {

            log.error( "getRef failed returning null ", e );
            return null;

        }

    }

    /**
     * The two converters overload on argument type: this one writes a reference model as JSON, and
     * the next reads it back into getReferenceClassType.
     */
    private DataSourceReference convertEventObjectToDataSourceReference( AbstractReferenceModel reference ) throws JsonProcessingException {

        DataSourceReference result = new DataSourceReference();

        result.setReference( mapper.writeValueAsString( reference ) );

        return result;

    }

    private AbstractReferenceModel convertEventObjectToDataSourceReference(DataSourceReference reference) throws IOException {

        return mapper.readValue(reference.getReference(), getReferenceClassType());

    }

    /**
     * A reference never pulled from, with a null last point, does not count as broken.
     */
    protected boolean isReferenceBroken() {

        Instant lastValidPoint = getLastValidPoint();

        return reference.getLastPointPulled() != null && reference.getLastPointPulled().isBefore(lastValidPoint);
    }

    /**
     * Moves with the clock on each call; for example, a frame of 86,400 seconds gives exactly one
     * day before now.
     */
    protected Instant getLastValidPoint() {

        //the earliest point allowed by the configured valid time frame
        return Instant.now().minus(config.getValidTimeFrameToGoBackInSeconds(), ChronoUnit.SECONDS);

    }

    @Override
    public DataSourceReference getMedianRef(DataSourceReference start, DataSourceReference end) {
        return null;
    }

    @Override
    public DataResult getPrev() throws Exception {
        //not supported
        return null;
    }

    @Override
    public void goToStart() throws Exception {
        //not supported
    }

    @Override
    public void goToEnd() throws Exception {
        //not supported
    }

    @Override
    public boolean isConnected() {
        // There isn't any connected component
        return true;
    }

    @Override
    public boolean connect() {
        // There isn't any connected component
        return true;
    }

    @Override
    public boolean close() {
        // There isn't any connected component
        return true;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void setServiceManager(ServiceManager serviceManager) {
        // Service manager done through the initialization
    }

    @Override
    public DataRequestResponse sendDataRequest(DataRequest request) throws Exception {
        // This is an external system - not currently supported
        return null;
    }

    // *********************************************************************************************************** //
    // XP cloud specific...

    private ZalmeRioHttpService zalmerioHttpService = null;

    @Override
    public boolean verifyConnection(ConfigurationDetails confFile) {

        return false;

    }

    /**
     * Sends without taking the resource lock.
     */
    public ZalmeRioHttpResponse sendHttpWithoutLock ( ZalmeRioHttpMessageProperties messageProperties ) throws Exception {

        return sendHttp( messageProperties, false );

    }

    /**
     * When shouldLock is true, the lock named by getLogIdentificationString is held for the send,
     * and the finally block releases it even if sendMessage throws.
     */
    public ZalmeRioHttpResponse sendHttp ( ZalmeRioHttpMessageProperties messageProperties, boolean shouldLock ) throws Exception {

        String logIdentificationString = getLogIdentificationString();
        try{

            if(shouldLock)
                lockResource(logIdentificationString);

            return zalmerioHttpService.sendMessage( messageProperties );

        } finally{
            
        	if(shouldLock) {
        		
                unLockResource(logIdentificationString);
                
            }
            
        }
        
    }

    /**
     * Logs the status and body, then records a generic PluginException as the last error. If this
     * is called during loadEventsWithinTimeFrame, loadBufferThatBeginsFrom then sees a non-empty
     * error message and empties the buffer.
     */
    protected void handleUnexpectedHttpResponse( ZalmeRioHttpResponse response ) {

        log.error( "Unfamiliar response :  status code of  " + response.getStatusCode() +
                "with the following content : " + response.getContent() );

        this.setLastErrorMessage(new PluginException(
        		"Service provider responded with unexpected Http response." + " " +
                "Please see the logs for further details."));

    }
    
// *********************************************************************************************************** //

    public void setZalmerioHttpService(ZalmeRioHttpService zalmerioHttpService) {
        // init and initialize take the service from the ServiceManager, so they replace any value
        // set here earlier.
        this.zalmerioHttpService = zalmerioHttpService;
    }
    
}
