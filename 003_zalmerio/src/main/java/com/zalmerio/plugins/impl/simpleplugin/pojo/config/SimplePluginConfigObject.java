/*
 * Holds one plugin's settings as a mutable bean that Jackson can fill from JSON. The implicit
 * no-argument constructor runs the field initializers first, and Jackson then calls the matching
 * setter for each property present in the input. Absent properties keep their initial values:
 * false, 0 or null, or the explicit defaults on the timeouts and the millisecond shift. Getters
 * return the stored objects and setters keep the argument as given, with no checks, copies or
 * locking. So every holder of an instance shares the same lists and maps.
 */
package com.zalmerio.plugins.impl.simpleplugin.pojo.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalmerio.plugins.common.interfaces.datasources.impl.BaseConfig;

import java.util.List;
import java.util.Map;

/**
 * With ignoreUnknown set, a JSON key that matches no property here or in BaseConfig is skipped
 * instead of failing deserialization. A misspelled key is therefore dropped without error, and its
 * field keeps the default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimplePluginConfigObject extends BaseConfig {

    /**
     * These flags default to false when the key is absent. Jackson binds each one through its
     * is-prefixed getter and set-prefixed setter, so the JSON key is the field name itself, for
     * example "recordGivenAsUrl".
     */
    private boolean backwardsOrderOfRetrievalInsideTimeFrame;
    private boolean recordGivenAsUrl;
    private boolean queryEncodingRequired;
    private boolean timeFieldGivenInResolution;
    private boolean activateNextTokenFlow;
    private boolean authRequired;
    private boolean splitDateTimeRequired;
    private boolean emptyResultByContainment;
    private boolean shouldUseLock;
    private boolean recordsAsList;
    private boolean ignoreEmptyHeaders;
    private boolean ignoreEmptyParams;

    /**
     * These three ints have no initializer, so an omitted key and an explicit 0 both read back as
     * 0. The timeouts below use -1 so that the two cases can be told apart.
     */
    private int minNumberOfLines;
    private int requestLimit;
    private int limitInit;
    /**
     * Starts at -1 rather than Java's default 0. An instance built with new, or parsed from JSON
     * without "readTimeout", therefore reports -1.
     */
    private int readTimeout = -1;
    /**
     * Defaults to -1 for the same reason as readTimeout. It is set independently, so one timeout
     * can be supplied while the other stays -1.
     */
    private int connectTimeout = -1;

    /**
     * Defaults to 1 rather than 0 when the key is absent. Being a long, it accepts values past the
     * int range, such as 3000000000, without overflow.
     */
    private long millisToShift = 1;

    /**
     * Every String field below is null unless the input supplies it. Readers must handle null
     * before calling any String method.
     */
    private String logTypeName;
    private String datePartFormat;
    private String timePartFormat;
    private String idField;
    private String basicCallUrlFormat;
    private String queryFormat;
    private String authType;
    private String grantTypeForOAuth;
    private String username;
    private String password;
    private String clientId;
    private String clientSecret;
    private String pathToSingleRecordFromInitialResponse;
    private String instanceName;
    private String dateTimeFormat;
    private String timeResolution;
    private String timeFieldResolution;
    private String identificationStringFormat;
    private String singleRecordUrlFormat;
    private String nextTokenField;
    private String nextTokenFieldLocation;
    private String nextTokenFieldRegex;
    private String indexOfRecordPattern;
    private String token;
    private String tokenUrl;
    private String callType;
    private String placeHolderCharacter;


    /**
     * List fields keep the JSON array order and keep duplicate entries. Each list is null when the
     * key is absent, which differs from an empty JSON array giving an empty list.
     */
    private List<String> logType;
    private List<String> pathToIdField;
    private List<String> pathToTimeField;
    private List<String> inInitOrder;
    private List<String> perRequestOrder;
    private List<String> inTimeFrameOrder;
    private List<String> refactorAfterNextTokenRetrievalOrder;
    private List<String> successfulButTreatedLikeErrors;
    /**
     * Each list element is one JSON object whose values bind as strings. For example,
     * [{"a":"1"},{"a":"2"}] yields two maps, read in that order.
     */
    private List<Map<String, String>> errorHandling;
    private List<Map<String, String>> logTypes;
    private List<Map<String, String>> emptyResults;

    /**
     * Jackson's default Map binding keeps the key order of the JSON object. When a key repeats in
     * the input, the later value replaces the earlier one.
     */
    private Map<String, String> headersFormatMapAfterToken;
    private Map<String, String> paramsFormatMapAfterToken;
    private Map<String, String> headersFormatMap;
    private Map<String, String> paramsFormatMap;
    private Map<String, String> extraVariables;
    private Map<String, String> encodingMap;
    private Map<String, String> parseInInit;
    private Map<String, String> parsePerRequest;
    private Map<String, String> parseInTimeFrame;
    private Map<String, String> refactorAfterNextTokenRetrievalMap;
    private Map<String, String> alertImmediatelyErrorHandling;
    private Map<String, String> waitAndRetryErrorHandling;
    private Map<String, String> userData;
    private Map<String, String> invokeInInit;
    private Map<String, String> invokeInTimeFrame;
    private Map<String, String> invokePerRequest;
    private Map<String, String> replaceAllMap;
    /**
     * Maps a string key to a JSON array of objects. For example, {"t":[{"k":"v"}]} makes
     * getTimeFieldByType().get("t").get(0).get("k") return "v".
     */
    private Map<String, List<Map<String, String>>> timeFieldByType;
    /**
     * Same nested shape as timeFieldByType: a key maps to a list of string-to-string maps, and the
     * result is null when absent.
     */
    private Map<String, List<Map<String, String>>> idFieldByType;

    /**
     * Returns the very map that the setter received, not a copy. Changes a caller makes to it are
     * seen by every other reader of this config.
     */
    public Map<String, String> getHeadersFormatMapAfterToken() {
        return headersFormatMapAfterToken;
    }

    /**
     * Stores the argument without copying it, so later changes to the caller's map show through
     * here. Passing null replaces any previous map.
     */
    public void setHeadersFormatMapAfterToken(Map<String, String> headersFormatMapAfterToken) {
        this.headersFormatMapAfterToken = headersFormatMapAfterToken;
    }

    public Map<String, String> getParamsFormatMapAfterToken() {
        return paramsFormatMapAfterToken;
    }

    public void setParamsFormatMapAfterToken(Map<String, String> paramsFormatMapAfterToken) {
        this.paramsFormatMapAfterToken = paramsFormatMapAfterToken;
    }

    /**
     * Jackson names this property "recordsAsList" from the is-prefix getter. The value is false
     * unless the input sets it.
     */
    public boolean isRecordsAsList() {
        return recordsAsList;
    }

    public void setRecordsAsList(boolean recordsAsList) {
        this.recordsAsList = recordsAsList;
    }

    /**
     * The getter name isShouldUseLock maps to the JSON key "shouldUseLock", not "isShouldUseLock".
     * A key spelled with the prefix matches nothing and is skipped because of ignoreUnknown.
     */
    public boolean isShouldUseLock() {
        return shouldUseLock;
    }

    public void setShouldUseLock(boolean shouldUseLock) {
        this.shouldUseLock = shouldUseLock;
    }

    /**
     * Returns the stored list itself, or null when the key was absent. Callers that iterate over
     * it need a null check first.
     */
    public List<String> getSuccessfulButTreatedLikeErrors() {
        return successfulButTreatedLikeErrors;
    }

    /**
     * Keeps the given reference. A list built by the caller stays shared with this config after
     * the call.
     */
    public void setSuccessfulButTreatedLikeErrors(List<String> successfulButTreatedLikeErrors) {
        this.successfulButTreatedLikeErrors = successfulButTreatedLikeErrors;
    }

    public boolean isBackwardsOrderOfRetrievalInsideTimeFrame() {
        return backwardsOrderOfRetrievalInsideTimeFrame;
    }

    public void setBackwardsOrderOfRetrievalInsideTimeFrame(boolean backwardsOrderOfRetrievalInsideTimeFrame) {
        this.backwardsOrderOfRetrievalInsideTimeFrame = backwardsOrderOfRetrievalInsideTimeFrame;
    }

    public boolean isRecordGivenAsUrl() {
        return recordGivenAsUrl;
    }

    public void setRecordGivenAsUrl(boolean recordGivenAsUrl) {
        this.recordGivenAsUrl = recordGivenAsUrl;
    }

    public boolean isQueryEncodingRequired() {
        return queryEncodingRequired;
    }

    public void setQueryEncodingRequired(boolean queryEncodingRequired) {
        this.queryEncodingRequired = queryEncodingRequired;
    }

    public boolean isTimeFieldGivenInResolution() {
        return timeFieldGivenInResolution;
    }

    public void setTimeFieldGivenInResolution(boolean timeFieldGivenInResolution) {
        this.timeFieldGivenInResolution = timeFieldGivenInResolution;
    }

    public boolean isActivateNextTokenFlow() {
        return activateNextTokenFlow;
    }

    public void setActivateNextTokenFlow(boolean activateNextTokenFlow) {
        this.activateNextTokenFlow = activateNextTokenFlow;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public boolean isSplitDateTimeRequired() {
        return splitDateTimeRequired;
    }

    public void setSplitDateTimeRequired(boolean splitDateTimeRequired) {
        this.splitDateTimeRequired = splitDateTimeRequired;
    }

    /**
     * Reads 0 both when the key was omitted and when it was given as 0.
     */
    public int getMinNumberOfLines() {
        return minNumberOfLines;
    }

    public void setMinNumberOfLines(int minNumberOfLines) {
        this.minNumberOfLines = minNumberOfLines;
    }

    public int getRequestLimit() {
        return requestLimit;
    }

    public void setRequestLimit(int requestLimit) {
        this.requestLimit = requestLimit;
    }

    /**
     * Like requestLimit, this is 0 unless set, since the field has no initializer.
     */
    public int getLimitInit() {
        return limitInit;
    }

    public void setLimitInit(int limitInit) {
        this.limitInit = limitInit;
    }

    /**
     * Returns -1 when no value was ever supplied, because of the field initializer.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Accepts any int, including negative values other than -1. No range check happens here.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Returns 1 unless a setter call or a JSON key changed it.
     */
    public long getMillisToShift() {
        return millisToShift;
    }

    /**
     * Stores the value as given. Zero and negative values are accepted without checking.
     */
    public void setMillisToShift(long millisToShift) {
        this.millisToShift = millisToShift;
    }

    public String getDatePartFormat() {
        return datePartFormat;
    }

    public void setDatePartFormat(String datePartFormat) {
        this.datePartFormat = datePartFormat;
    }

    public String getTimePartFormat() {
        return timePartFormat;
    }

    public void setTimePartFormat(String timePartFormat) {
        this.timePartFormat = timePartFormat;
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    /**
     * Returns the stored text unchanged; this class does no formatting or placeholder
     * substitution.
     */
    public String getBasicCallUrlFormat() {
        return basicCallUrlFormat;
    }

    public void setBasicCallUrlFormat(String basicCallUrlFormat) {
        this.basicCallUrlFormat = basicCallUrlFormat;
    }

    public String getQueryFormat() {
        return queryFormat;
    }

    public void setQueryFormat(String queryFormat) {
        this.queryFormat = queryFormat;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getGrantTypeForOAuth() {
        return grantTypeForOAuth;
    }

    public void setGrantTypeForOAuth(String grantTypeForOAuth) {
        this.grantTypeForOAuth = grantTypeForOAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getPathToSingleRecordFromInitialResponse() {
        return pathToSingleRecordFromInitialResponse;
    }

    public void setPathToSingleRecordFromInitialResponse(String pathToSingleRecordFromInitialResponse) {
        this.pathToSingleRecordFromInitialResponse = pathToSingleRecordFromInitialResponse;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getTimeResolution() {
        return timeResolution;
    }

    public void setTimeResolution(String timeResolution) {
        this.timeResolution = timeResolution;
    }

    public String getTimeFieldResolution() {
        return timeFieldResolution;
    }

    public void setTimeFieldResolution(String timeFieldResolution) {
        this.timeFieldResolution = timeFieldResolution;
    }

    public String getIdentificationStringFormat() {
        return identificationStringFormat;
    }

    public void setIdentificationStringFormat(String identificationStringFormat) {
        this.identificationStringFormat = identificationStringFormat;
    }

    public String getSingleRecordUrlFormat() {
        return singleRecordUrlFormat;
    }

    public void setSingleRecordUrlFormat(String singleRecordUrlFormat) {
        this.singleRecordUrlFormat = singleRecordUrlFormat;
    }

    public String getNextTokenField() {
        return nextTokenField;
    }

    public void setNextTokenField(String nextTokenField) {
        this.nextTokenField = nextTokenField;
    }

    public String getIndexOfRecordPattern() {
        return indexOfRecordPattern;
    }

    public void setIndexOfRecordPattern(String indexOfRecordPattern) {
        this.indexOfRecordPattern = indexOfRecordPattern;
    }

    /**
     * Can be replaced at runtime by setToken. Any holder of this instance then reads the new value
     * on its next call.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    /**
     * The value is kept exactly as configured. Its length and content are not checked.
     */
    public String getPlaceHolderCharacter() {
        return placeHolderCharacter;
    }

    public void setPlaceHolderCharacter(String placeHolderCharacter) {
        this.placeHolderCharacter = placeHolderCharacter;
    }

    /**
     * Returns the stored list or null. Its element order is the JSON array order.
     */
    public List<String> getPathToIdField() {
        return pathToIdField;
    }

    public void setPathToIdField(List<String> pathToIdField) {
        this.pathToIdField = pathToIdField;
    }

    public List<String> getPathToTimeField() {
        return pathToTimeField;
    }

    public void setPathToTimeField(List<String> pathToTimeField) {
        this.pathToTimeField = pathToTimeField;
    }

    /**
     * The inInitOrder, perRequestOrder and inTimeFrameOrder lists each keep input order and
     * duplicates. They are independent fields with no link checked between them.
     */
    public List<String> getInInitOrder() {
        return inInitOrder;
    }

    public void setInInitOrder(List<String> inInitOrder) {
        this.inInitOrder = inInitOrder;
    }

    public List<String> getPerRequestOrder() {
        return perRequestOrder;
    }

    public void setPerRequestOrder(List<String> perRequestOrder) {
        this.perRequestOrder = perRequestOrder;
    }

    public List<String> getInTimeFrameOrder() {
        return inTimeFrameOrder;
    }

    public void setInTimeFrameOrder(List<String> inTimeFrameOrder) {
        this.inTimeFrameOrder = inTimeFrameOrder;
    }

    public List<String> getRefactorAfterNextTokenRetrievalOrder() {
        return refactorAfterNextTokenRetrievalOrder;
    }

    public void setRefactorAfterNextTokenRetrievalOrder(List<String> refactorAfterNextTokenRetrievalOrder) {
        this.refactorAfterNextTokenRetrievalOrder = refactorAfterNextTokenRetrievalOrder;
    }

    public List<String> getLogType() {
        return logType;
    }

    public void setLogType(List<String> logType) {
        this.logType = logType;
    }

    /**
     * Each element is a separate map, and the list order is the JSON order.
     */
    public List<Map<String, String>> getErrorHandling() {
        return errorHandling;
    }

    public void setErrorHandling(List<Map<String, String>> errorHandling) {
        this.errorHandling = errorHandling;
    }

    public List<Map<String, String>> getLogTypes() {
        return logTypes;
    }

    public void setLogTypes(List<Map<String, String>> logTypes) {
        this.logTypes = logTypes;
    }

    /**
     * Returns the same map set through setHeadersFormatMap. Adding or removing entries on the
     * result changes this config.
     */
    public Map<String, String> getHeadersFormatMap() {
        return headersFormatMap;
    }

    public void setHeadersFormatMap(Map<String, String> headersFormatMap) {
        this.headersFormatMap = headersFormatMap;
    }

    public Map<String, String> getParamsFormatMap() {
        return paramsFormatMap;
    }

    public void setParamsFormatMap(Map<String, String> paramsFormatMap) {
        this.paramsFormatMap = paramsFormatMap;
    }

    /**
     * Null unless configured. A caller that puts entries into the returned map mutates the
     * config's own map.
     */
    public Map<String, String> getExtraVariables() {
        return extraVariables;
    }

    public void setExtraVariables(Map<String, String> extraVariables) {
        this.extraVariables = extraVariables;
    }

    public List<Map<String, String>> getEmptyResults() {
        return emptyResults;
    }

    public void setEmptyResults(List<Map<String, String>> emptyResults) {
        this.emptyResults = emptyResults;
    }

    public Map<String, String> getEncodingMap() {
        return encodingMap;
    }

    public void setEncodingMap(Map<String, String> encodingMap) {
        this.encodingMap = encodingMap;
    }

    /**
     * The parse and invoke maps for init, per-request and time-frame are stored separately, and
     * none of them defaults to empty.
     */
    public Map<String, String> getParseInInit() {
        return parseInInit;
    }

    public void setParseInInit(Map<String, String> parseInInit) {
        this.parseInInit = parseInInit;
    }

    public Map<String, String> getParsePerRequest() {
        return parsePerRequest;
    }

    public void setParsePerRequest(Map<String, String> parsePerRequest) {
        this.parsePerRequest = parsePerRequest;
    }

    public Map<String, String> getParseInTimeFrame() {
        return parseInTimeFrame;
    }

    public void setParseInTimeFrame(Map<String, String> parseInTimeFrame) {
        this.parseInTimeFrame = parseInTimeFrame;
    }

    public Map<String, String> getRefactorAfterNextTokenRetrievalMap() {
        return refactorAfterNextTokenRetrievalMap;
    }

    public void setRefactorAfterNextTokenRetrievalMap(Map<String, String> refactorAfterNextTokenRetrievalMap) {
        this.refactorAfterNextTokenRetrievalMap = refactorAfterNextTokenRetrievalMap;
    }

    public Map<String, String> getAlertImmediatelyErrorHandling() {
        return alertImmediatelyErrorHandling;
    }

    public void setAlertImmediatelyErrorHandling(Map<String, String> alertImmediatelyErrorHandling) {
        this.alertImmediatelyErrorHandling = alertImmediatelyErrorHandling;
    }

    public Map<String, String> getWaitAndRetryErrorHandling() {
        return waitAndRetryErrorHandling;
    }

    public void setWaitAndRetryErrorHandling(Map<String, String> waitAndRetryErrorHandling) {
        this.waitAndRetryErrorHandling = waitAndRetryErrorHandling;
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, String> userData) {
        this.userData = userData;
    }

    public Map<String, String> getInvokeInInit() {
        return invokeInInit;
    }

    public void setInvokeInInit(Map<String, String> invokeInInit) {
        this.invokeInInit = invokeInInit;
    }

    public Map<String, String> getInvokeInTimeFrame() {
        return invokeInTimeFrame;
    }

    public void setInvokeInTimeFrame(Map<String, String> invokeInTimeFrame) {
        this.invokeInTimeFrame = invokeInTimeFrame;
    }

    public Map<String, String> getInvokePerRequest() {
        return invokePerRequest;
    }

    public void setInvokePerRequest(Map<String, String> invokePerRequest) {
        this.invokePerRequest = invokePerRequest;
    }

    /**
     * Returns the outer map whose inner lists and maps are also shared, not copied. Editing any
     * nesting level changes this config.
     */
    public Map<String, List<Map<String, String>>> getTimeFieldByType() {
        return timeFieldByType;
    }

    public void setTimeFieldByType(Map<String, List<Map<String, String>>> timeFieldByType) {
        this.timeFieldByType = timeFieldByType;
    }

    public Map<String, List<Map<String, String>>> getIdFieldByType() {
        return idFieldByType;
    }

    public void setIdFieldByType(Map<String, List<Map<String, String>>> idFieldByType) {
        this.idFieldByType = idFieldByType;
    }

    /**
     * Backs the boolean declared with the other flags, exposed as JSON key
     * "emptyResultByContainment". It defaults to false.
     */
    public boolean isEmptyResultByContainment() {
        return emptyResultByContainment;
    }

    public void setEmptyResultByContainment(boolean emptyResultByContainment) {
        this.emptyResultByContainment = emptyResultByContainment;
    }

    /**
     * A single string stored apart from the logType list and the logTypes maps. Setting one does
     * not change the others.
     */
    public String getLogTypeName() {
        return logTypeName;
    }

    public void setLogTypeName(String logTypeName) {
        this.logTypeName = logTypeName;
    }

    /**
     * Keys and values are kept as strings in input order. This class applies none of them itself.
     */
    public Map<String, String> getReplaceAllMap() {
        return replaceAllMap;
    }

    public void setReplaceAllMap(Map<String, String> replaceAllMap) {
        this.replaceAllMap = replaceAllMap;
    }

    /**
     * Null unless configured, independent of nextTokenField and nextTokenFieldRegex.
     */
    public String getNextTokenFieldLocation() {
        return nextTokenFieldLocation;
    }

    public void setNextTokenFieldLocation(String nextTokenFieldLocation) {
        this.nextTokenFieldLocation = nextTokenFieldLocation;
    }

    /**
     * Stored as plain text. No pattern compilation happens here, so malformed input is not
     * rejected at bind time.
     */
    public String getNextTokenFieldRegex() {
        return nextTokenFieldRegex;
    }

    public void setNextTokenFieldRegex(String nextTokenFieldRegex) {
        this.nextTokenFieldRegex = nextTokenFieldRegex;
    }

    /**
     * False by default when the JSON omits "ignoreEmptyHeaders".
     */
    public boolean isIgnoreEmptyHeaders() {
        return ignoreEmptyHeaders;
    }

    public void setIgnoreEmptyHeaders(boolean ignoreEmptyHeaders) {
        this.ignoreEmptyHeaders = ignoreEmptyHeaders;
    }

    public boolean isIgnoreEmptyParams() {
        return ignoreEmptyParams;
    }

    /**
     * Setting this leaves ignoreEmptyHeaders unchanged; the two flags are independent.
     */
    public void setIgnoreEmptyParams(boolean ignoreEmptyParams) {
        this.ignoreEmptyParams = ignoreEmptyParams;
    }
}
