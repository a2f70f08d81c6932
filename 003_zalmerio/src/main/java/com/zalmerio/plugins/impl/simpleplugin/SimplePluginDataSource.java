/*
 * Fetches events from an HTTP API whose URLs, headers, parameters, query, body, paging and error
 * rules all come from configuration, and turns each response into time-stamped JSON events. Setup
 * fills one shared string map with configuration fields, form data, log-type values and derived
 * variables, and every template is filled by substituting placeholders from that map. Call order
 * therefore matters: the time window, limit, query and next token must be in the map before the
 * URL or headers are built. Each request yields one page of records, taken from the flattened JSON
 * by a path pattern and wrapped with an id and a time. Pages are gathered in a local buffer, which
 * goes to the inherited buffer only when the whole time frame succeeds. Non-200 responses are
 * matched against configured rules that alert, retry or call a registered helper.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractCloudDataSource;
import com.zalmerio.plugins.common.interfaces.datasources.impl.DataSourceLogType;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractEvent;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.AbstractReferenceModel;
import com.zalmerio.plugins.common.interfaces.datasources.impl.model.EventThin;
import com.zalmerio.plugins.common.interfaces.datasources.interfaces.DataResult;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.impl.simpleplugin.pojo.config.SimplePluginConfigObject;
import com.zalmerio.plugins.impl.simpleplugin.pojo.response.JsonWrapper;
import com.zalmerio.plugins.impl.simpleplugin.util.ConfigInitMethods;
import com.zalmerio.plugins.impl.simpleplugin.util.SimpleDSUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SimplePluginDataSource extends AbstractCloudDataSource<SimplePluginConfigObject> {
    /**
     * Start time that getStartTimeAsInstant returns when the map holds no parsable start time.
     */
    private static final Instant epochInstant = Instant.EPOCH;
    /**
     * Static registry shared by all instances, filled once by the static initializer. It maps the
     * text that follows the INVOKE_FUNC_ prefix to a static ConfigInitMethods method, and each of
     * those methods takes this data source as its only argument.
     */
    private static Map<String, Method> configParamsToFunctionMap;
    /**
     * Sorts wrappers by event time, oldest first. It orders each batch of new records and picks
     * the oldest or newest buffered event when the time window is shifted.
     */
    public static final Comparator<JsonWrapper> JSON_WRAPPER_BY_TIME_COMPARATOR = Comparator.comparing(
            JsonWrapper::getTime);

    public static final String ALERT = "ALERT";
    public static final String RETRY = "RETRY";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    /**
     * A variable value or handleBy value that starts with this prefix names a registered function.
     * The text after the prefix is the key looked up in configParamsToFunctionMap.
     */
    public static final String INVOKE_FUNC = "INVOKE_FUNC_";
    public static final String BODY = "body";
    public static final String BODY_CONTENT_TYPE = "bodyContentType";
    public static final String ERROR_IDENTIFIER = "errorStringIdentifier";
    public static final String ERROR_CODE_KEY = "errorCode";
    public static final String FUNC = "func";
    public static final String NEXT_TOKEN = "nextToken";
    public static final String LOG_TYPE = "logType";
    public static final String LOG_TYPE_NAME = "name";
    public static final String PATH = "path";
    /**
     * Used only when handleErrors finds no "numberRetries" entry in the map. The value is then
     * written back to the map, so later retries read it from there.
     */
    public static final int DEFAULT_NUMBER_OF_RETRIES = 5;
    /**
     * Wait between retries in milliseconds, used when the map has no "MillisToWaitBeforeRetrying"
     * entry.
     */
    public static final int DEFAULT_RETRY_WAITING_TIME = 2000;
    public static final String HANDLE_BY = "handleBy";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String RESPONSE_HEADER_FIELDS = "headerFields";
    /**
     * Has the same value as BODY. A next-token location of "body", an empty location or any other
     * unknown location all read the token from the JSON response body.
     */
    public static final String CONTENT_FIELDS = BODY;

    /**
     * All three formatters use UTC. They are built in customInitializationForPlugin only when a
     * date-time format is configured, and the split date and time formatters only when split
     * date-time is also required.
     */
    protected DateTimeFormatter timePartFormatter;
    protected DateTimeFormatter dateTimeFormatter;
    protected DateTimeFormatter datePartFormatter;
    /**
     * Captures the text between two placeholder characters, for example "limit" in "%limit%" when
     * the character is "%".
     */
    private Pattern patternForPlaceHolder = null;
    /**
     * Selects the flattened response keys that belong to records. The text it matches in a key,
     * group 0, is that record's prefix.
     */
    private Pattern pathToRecordPattern;
    /**
     * Stays null unless a next-token regex is configured. Its group 1 extracts the token from a
     * response header value.
     */
    private Pattern nextTokenFieldPattern;
    /**
     * Events gathered during one requestByTimeFrame call. It is cleared at the start of each call
     * and copied to the inherited buffer only if the whole frame succeeds.
     */
    private List<JsonWrapper> localBuffer = new LinkedList<>();
    /**
     * Shared substitution map that every template resolves against. It is written to throughout:
     * time window, limit, query, next token, retry settings and parsed variables all land here, so
     * later steps see the values earlier steps stored.
     */
    private Map<String, String> configFormatsMapper;
    /**
     * Orders flattened keys by their numeric list index, so records are built in the response's
     * array order.
     */
    private ComparatorByListIndex comparatorByListIndex;
    /**
     * Set by handleErrors when the matching error rule has "verify" set to "true", and read by
     * verifyConnection. In this class only the setter clears it.
     */
    private boolean isAlertFlowTriggeredForVerify = false;

    static {
        // Runs once when the class loads, before any instance can resolve INVOKE_FUNC_ values.
        initConfigParamsToFunctionMap();
    }

    @Override
    protected Class<? extends AbstractReferenceModel> getReferenceClassType() {
        return AbstractReferenceModel.class;
    }

    @Override
    protected Class<SimplePluginConfigObject> getConfigClassType() {
        return SimplePluginConfigObject.class;
    }

    @Override
    protected boolean customInitializationForPlugin() {
        // Group 1 of the configured index pattern must capture an integer list index. Keys that do
        // not match it get no numeric ordering from the comparator.
        comparatorByListIndex = new ComparatorByListIndex(Pattern.compile(config.getIndexOfRecordPattern()));
        // The reluctant ".*?" lets "%a%-%b%" yield two placeholders, a and b, instead of one
        // placeholder spanning from the first "%" to the last.
        patternForPlaceHolder = Pattern.compile(config.getPlaceHolderCharacter() + "(.*?)" + config.getPlaceHolderCharacter());

        if (config.getDateTimeFormat() != null) {
            dateTimeFormatter = DateTimeFormatter.ofPattern(config.getDateTimeFormat()).withZone(ZoneOffset.UTC);

            if (config.isSplitDateTimeRequired()) {
                datePartFormatter = DateTimeFormatter.ofPattern(config.getDatePartFormat()).withZone(ZoneOffset.UTC);
                timePartFormatter = DateTimeFormatter.ofPattern(config.getTimePartFormat()).withZone(ZoneOffset.UTC);
            }
        }
        configFormatsMapper = new HashMap<>();
        // Takes the name of the first configured log type, so getLogTypes must contain at least
        // one entry here.
        config.setLogTypeName(config.getLogTypes().get(0).get(LOG_TYPE_NAME));
        // Later sources overwrite earlier ones in the map: configuration fields first, then form
        // data, then log-type values. A form-data key therefore wins over a configuration field
        // with the same name.
        loadConfigDataToFormatMapper();
        loadFormDataToFormatMapper();
        loadLogTypeRelatedDataToFormatMapper();
        // Init variables are resolved once, after all static values are in the map, so their
        // templates may reference any of those values.
        if (config.getParseInInit() != null) {
            parseVariablesInMapByOrderListAndAddMissingByDefault(config.getParseInInit(), config.getInInitOrder());
        }
        pathToRecordPattern = Pattern.compile(config.getPathToSingleRecordFromInitialResponse());
        // The next-token pattern is compiled only for a non-empty regex. Header-based next-token
        // lookup depends on it.
        if (StringUtils.isNotEmpty(config.getNextTokenFieldRegex())) {
            nextTokenFieldPattern = Pattern.compile(config.getNextTokenFieldRegex());
        }

        return true;
    }

    /**
     * Form data lands in the map after the configuration fields, so its values replace
     * configuration values that have the same key.
     */
    private void loadFormDataToFormatMapper() {
        Map<String, String> formData = config.getFormData();
        configFormatsMapper.putAll(formData);
    }

    /**
     * Registers the helpers that an INVOKE_FUNC_ value can select, in variable maps and as an
     * error handler. Each lookup needs a public static method that takes a SimplePluginDataSource.
     * The catch ends registration at the first lookup that fails, and entries put before it
     * remain.
     */
    private static void initConfigParamsToFunctionMap() {
        configParamsToFunctionMap = new HashMap<>();
        try {
            configParamsToFunctionMap.put("LOAD_OAUTH_TOKEN", ConfigInitMethods.class.getMethod("loadToken",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("NOW", ConfigInitMethods.class.getMethod("getNowInstantInFormat",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("HmacSignAuth", ConfigInitMethods.class.getMethod("buildHmacSha256SignedAuthHeader",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("OAUTH2", ConfigInitMethods.class.getMethod("oAuth2TwoStepAuthLoadToken",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("LOADJWT", ConfigInitMethods.class.getMethod("generateJWTToken",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("LOAD_OAUTH_TOKEN_AZURE", ConfigInitMethods.class.getMethod("getAccessTokenOauthAzure",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("SEND_START_AZURE_SERVICE", ConfigInitMethods.class.getMethod("sendStartAzureService",
                                                                                                SimplePluginDataSource.class));
            configParamsToFunctionMap.put("LOAD_JWT_ASSERTION", ConfigInitMethods.class.getMethod("getJWTAssertion",
                                                                                                SimplePluginDataSource.class));
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * Reads the log-type id chosen in form data. It selects which time-field and id-field paths
     * apply to events.
     */
    private String getFormDataLogType() {
        return config.getFormData().get(LOG_TYPE);
    }

    /**
     * Returns null when the current log type has no entry in the given map.
     */
    private List<Map<String, String>> getPossiblePathsToField(Map<String, List<Map<String, String>>> fieldByType) {
        String type = getFormDataLogType();
        return fieldByType.get(type);
    }

    /**
     * Publishes only the first configured path for the type as "timeField".
     * eventObjectToJsonWrapper may still fall back to the later paths when it reads events.
     */
    private void loadTimeFieldToFormatMapper(String type) {
        String timeField = config.getTimeFieldByType().get(type).get(0).get(PATH);
        if (timeField != null) {
            configFormatsMapper.put("timeField", timeField);
        }
    }

    /**
     * When form data carries the load-all-log-types key, no log-type values are published and the
     * method returns at once.
     */
    private void loadLogTypeRelatedDataToFormatMapper() {
        String logType = getFormDataLogType();
        if (config.getFormData().containsKey("XPLG_LOAD_ALL_LOG_TYPES")) {
            return;
        }
        configFormatsMapper.put(LOG_TYPE, logType);
        loadTimeFieldToFormatMapper(logType);
        configFormatsMapper.put("logTypeName", config.getLogTypeName());
    }

    /**
     * The last valid point is the time of the newest record a one-record request returns over the
     * configured go-back window ending now. If any step fails, for example because no record comes
     * back, the superclass value is used instead.
     */
    @Override
    protected Instant getLastValidPoint() {
        Instant lastValid;
        try {
            ObjectNode event = getOldestEvent();
            JsonWrapper wrapper = eventObjectToJsonWrapper(event);
            lastValid = wrapper.getTime();
        } catch (Exception e) {
            lastValid = super.getLastValidPoint();
            log.error("Failed to find last valid point. returning " + config.getValidTimeFrameToGoBackInSeconds() +
                              " seconds from now for log " + getFormDataLogType(),
                      e);
        }
        return lastValid;
    }

    /*
     * parses the variables in the given order, so that a variable may be built from variables parsed before it.
     */
    private void parseVariablesInMapByOrderList(Map<String, String> varsFormatMap, List<String> byOrder) {
        // The encoding map is optional. When it is null, no value is encoded.
        Map<String, String> encodingMap = config.getEncodingMap();
        boolean someVariablesRequireEncoding = encodingMap != null;
        for (int i = 0; i < byOrder.size(); i++) {
            String curKey = byOrder.get(i);
            // Keys named in the order list but missing from the variables map are logged and
            // skipped. The loop continues with the next key.
            if (!varsFormatMap.keySet().contains(byOrder.get(i))) {
                log.error("Variables map does not contain the key " + byOrder.get(i) + " specified in list." +
                                  "Ignoring this key");
            } else {
                String curVal = varsFormatMap.get(curKey);
                // A function value stores the function's String result under the key. A name
                // missing from the registry leaves method null, so the call throws and is only
                // logged, and the key keeps any value it had before.
                if (curVal.startsWith(INVOKE_FUNC)) {
                    String funcToInvoke = SimpleDSUtil.removePrefix(curVal, INVOKE_FUNC);
                    try {
                        Method method = configParamsToFunctionMap.get(funcToInvoke);
                        String methodResp = (String) method.invoke(null, this);
                        configFormatsMapper.put(curKey, methodResp);
                    } catch (Exception e) {
                        log.error("Error while invoking function to config parameter", e);
                    }
                } else {
                    // Resolves against configFormatsMapper, which already holds every key parsed
                    // earlier in this order. With order [a, b] and b = "%a%/x", b is built from
                    // a's new value.
                    String value = parsePlaceholderText(curVal, configFormatsMapper);
                    // encode the value if the encoding map asks for it
                    if (someVariablesRequireEncoding && encodingMap.containsKey(curKey)) {
                        // Encoding is applied after substitution, so it covers the fully built
                        // value.
                        value = SimpleDSUtil.encodeString(value, encodingMap.get(curKey));
                    }
                    // The result goes to the shared map, not back into varsFormatMap, so the
                    // templates stay intact and can be parsed again on the next call.
                    configFormatsMapper.put(curKey, value);
                }
            }
        }
    }

    private void parseVariablesInMapByOrderListAndAddMissingByDefault(Map<String, String> varsFormatMap,
                                                                      List<String> byOrder) {
        // A null variables map means nothing to parse. A null order list is treated as empty, so
        // every key is then parsed in the map's iteration order.
        if (varsFormatMap == null) {
            return;
        }
        if (byOrder == null) {
            byOrder = new ArrayList<>();
        }
        parseVariablesInMapByOrderList(varsFormatMap, byOrder);
        // Parses the keys the order list left out. With map keys {a, b, c} and order [b], b is
        // parsed first and then a and c in the map's iteration order.
        List<String> missingVars = new ArrayList<>(varsFormatMap.keySet());
        missingVars.removeAll(byOrder);
        parseVariablesInMapByOrderList(varsFormatMap, missingVars);
    }

    /**
     * Probes each configured log type with a request over the last day with limit 10. A log type
     * counts as accessible only on status 200. After the loop, the shared map keeps the last log
     * type's values.
     */
    public List<DataSourceLogType> getAllAccessibleLogs() {
        List<DataSourceLogType> allAccessibleLogs = new ArrayList<>();
        List<Map<String, String>> allLogs = config.getLogTypes();
        for (Map<String, String> logType : allLogs) {
            String logTypeId = logType.get("id");
            String logTypeName = logType.get(LOG_TYPE_NAME);
            // Each log type's time field and id are written before the URL is built, so templates
            // that use them resolve for this log type and not the previous one.
            loadTimeFieldToFormatMapper(logTypeId); // vital when the timeField is part of the query and or url
            configFormatsMapper.put(LOG_TYPE, logTypeId); // vital to configure correctly according to
            // log-type
            String curUrl = buildUrlString(Instant.now().minus(1, ChronoUnit.DAYS), Instant.now(), 10);
            DataSourceLogType dataSourceLogType = new DataSourceLogType();
            dataSourceLogType.setId(logTypeId);
            dataSourceLogType.setName(logTypeName);
            boolean accessible = false;
            try {
                // A non-200 status usually makes handleErrors throw. The catch below then counts
                // the log type as not accessible.
                ZalmeRioHttpResponse res = sendRequest(curUrl);
                accessible = res.getStatusCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                log.debug("Exception in sending request for log type " + logTypeName, e);
                accessible = false;
            } finally {
                // The finally block adds each log type exactly once, whether the request
                // succeeded, failed or threw.
                dataSourceLogType.setAccessible(accessible);
                allAccessibleLogs.add(dataSourceLogType);
            }
            log.debug(logTypeName + " is" + (accessible ? "" : " not") + " accessible");
        }
        return allAccessibleLogs;
    }

    public Map<String, String> getConfigFormatsMapper() {
        return configFormatsMapper;
    }

    public ZalmeRioLogger getLogger() {
        return log;
    }

    /**
     * Publishes configuration values through reflection over the fields declared on the
     * configuration's runtime class. The getter name comes from the field name: field requestLimit
     * gives getRequestLimit, and a primitive boolean field flag gives isFlag. Only Integer, String
     * and Boolean values are published, so an int field is kept after boxing, while long fields,
     * lists, maps and null values are skipped.
     */
    protected void loadConfigDataToFormatMapper() { // let each simple field in SimplePluginConfigObject be accessible
        // data
        Class<? extends SimplePluginConfigObject> clazz = config.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String curFieldName = f.getName();
            String getterName;
            if ("boolean".equals(f.getType().getName())) {
                getterName = "is" + SimpleDSUtil.ucFirst(curFieldName);
            } else {
                getterName = "get" + SimpleDSUtil.ucFirst(curFieldName);
            }
            try {
                // getMethod finds only public getters. A field without one is logged and skipped,
                // and the loop goes on.
                Method curGetter = clazz.getMethod(getterName);
                Object curVal = curGetter.invoke(config);
                if (curVal instanceof Integer || curVal instanceof String || curVal instanceof Boolean) {
                    configFormatsMapper.put(curFieldName, String.valueOf(curVal));
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                log.error("Failed to load config parameters to mapper", e);
            }
        }
    }

    @Override
    protected String getLogIdentificationString() {
        // Built from the map as it is now, so the result depends on which log type and variables
        // were loaded last.
        return parsePlaceholderText(config.getIdentificationStringFormat(), configFormatsMapper);
    }

    /**
     * The thin event keeps only the wrapper's id and event time.
     */
    @Override
    protected EventThin convertEventToThinEvent(AbstractEvent event) {
        JsonWrapper wrapper = (JsonWrapper) event;
        EventThin thin = new EventThin();
        thin.setEventId(wrapper.getId());
        thin.setEventTime(wrapper.getTime());
        return thin;
    }

    /**
     * The read timestamp is the conversion time, not the event's own time.
     */
    protected DataResult convertEventObjectToDataResult(AbstractEvent event) {
        DataResult result = new DataResult();
        result.setData(((JsonWrapper) event).getEvent().toString());
        result.setReadTimestamp(Instant.now().toEpochMilli());
        return result;
    }

    /**
     * Log-type values and per-frame variables are loaded again for each frame before any request
     * is built. Init mode uses the init limit, and the request limit applies otherwise.
     */
    protected void loadEventsWithinTimeFrame(Instant timeFrameStart, Instant timeFrameEnd) throws Exception {
        loadLogTypeRelatedDataToFormatMapper();
        if (config.getParseInTimeFrame() != null) {
            parseVariablesInMapByOrderListAndAddMissingByDefault(config.getParseInTimeFrame(), config.getInTimeFrameOrder());
        }
        // Here the limit is a count per request. It is published as "limit" when the URL is built.
        int limit = initMode ? config.getLimitInit() : config.getRequestLimit();
        requestByTimeFrame(timeFrameStart, timeFrameEnd, limit);
    }

    /**
     * Only the "SEC" resolution writes values. Integer division truncates, so 90500 ms becomes
     * "90". Any other resolution leaves the start and end times in the map unchanged.
     */
    private void loadTimeInResolutionToBuffer(Instant startTime, Instant endTime) {
        if ("SEC".equals(config.getTimeResolution())) {
            configFormatsMapper.put(START_TIME, String.valueOf(startTime.toEpochMilli() / 1000));
            configFormatsMapper.put(END_TIME, String.valueOf(endTime.toEpochMilli() / 1000));
        }
    }

    /**
     * Picks one format in priority order: a configured time resolution, then split date and time,
     * then the single date-time formatter. The formatter that branch needs must have been built at
     * init.
     */
    private void loadFormattedTimeToMapper(Instant startTime, Instant endTime) {
        if (config.getTimeResolution() != null) {
            loadTimeInResolutionToBuffer(startTime, endTime);
        } else if (config.isSplitDateTimeRequired()) {
            // The split branch publishes four keys, startTime, startDate, endTime and endDate,
            // each formatted in UTC.
            String formattedStartTime = timePartFormatter.format(startTime);
            String formattedStartDate = datePartFormatter.format(startTime);
            String formattedEndTime = timePartFormatter.format(endTime);
            String formattedEndDate = datePartFormatter.format(endTime);
            configFormatsMapper.put(START_TIME, formattedStartTime);
            configFormatsMapper.put(START_DATE, formattedStartDate);
            configFormatsMapper.put(END_TIME, formattedEndTime);
            configFormatsMapper.put(END_DATE, formattedEndDate);
        } else {
            configFormatsMapper.put(START_TIME, dateTimeFormatter.format(startTime));
            configFormatsMapper.put(END_TIME, dateTimeFormatter.format(endTime));
        }
    }

    private void loadDynamicUrlDataToMapper(int limit) {
        configFormatsMapper.put("limit", String.valueOf(limit));
    }


    /**
     * Runs after the time window and limit are in the map, so the query template can use them. The
     * result is stored as "query" for the URL template.
     */
    private void loadQuery() {
        String parsedQuery = parsePlaceholderText(config.getQueryFormat(), configFormatsMapper);
        if (config.isQueryEncodingRequired()) {
            try {
                // If encoding fails, the error is logged and the unencoded query is stored.
                parsedQuery = SimpleDSUtil.toUTF8(parsedQuery);
            } catch (UnsupportedEncodingException e) {
                log.error("Error while encoding query " + parsedQuery, e);
            }
        }
        configFormatsMapper.put("query", parsedQuery);
    }

    /**
     * The order of steps is required: time window, then limit, then query, then the URL template,
     * which may reference all three.
     */
    private String buildUrlString(Instant startTime, Instant endTime, int limit) {
        loadFormattedTimeToMapper(startTime, endTime);
        loadDynamicUrlDataToMapper(limit);
        if (config.getQueryFormat() != null) {
            loadQuery();
        }
        return parsePlaceholderText(config.getBasicCallUrlFormat(), configFormatsMapper);
    }

    private ZalmeRioHttpResponse sendRequest(String baseUrlStr) throws Exception {
        // A first attempt starts with retry count 0, which handleErrors compares against the
        // allowed number of retries.
        return sendRequest(baseUrlStr, 0);
    }

    private ZalmeRioHttpResponse sendRequest(String baseUrlStr, int retryCount) throws Exception {

        // before sending request
        if (config.getParsePerRequest() != null) {
            // Per-request variables are parsed again on every call, retries included. Values such
            // as timestamps or signatures produced by registered functions are therefore rebuilt
            // for each attempt.
            parseVariablesInMapByOrderListAndAddMissingByDefault(config.getParsePerRequest(), config.getPerRequestOrder());
        }

        Map<String, String> headersMap, paramsMap;

        // after next token is acquired | standard params and headers
        if (configFormatsMapper.get(NEXT_TOKEN) != null && config.isActivateNextTokenFlow()) {
            if (config.getRefactorAfterNextTokenRetrievalMap() != null) {
                parseVariablesInMapByOrderList(config.getRefactorAfterNextTokenRetrievalMap(),
                                               config.getRefactorAfterNextTokenRetrievalOrder());
            }
            if (config.getHeadersFormatMapAfterToken() != null) {
                headersMap = createMapToRetrieveEvents(config.getHeadersFormatMapAfterToken());
            } else {
                headersMap = createMapToRetrieveEvents(config.getHeadersFormatMap());
            }
            if (config.getParamsFormatMapAfterToken() != null) {
                paramsMap = createMapToRetrieveEvents(config.getParamsFormatMapAfterToken());
            } else {
                paramsMap = createMapToRetrieveEvents(config.getParamsFormatMap());
            }
        } else {
            headersMap = createMapToRetrieveEvents(config.getHeadersFormatMap());
            paramsMap = createMapToRetrieveEvents(config.getParamsFormatMap());
        }

        ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();
        // The configured call type must equal a CallType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        CallType callType = CallType.valueOf(config.getCallType());
        messageProperties.setBaseUrl(baseUrlStr);
        messageProperties.setCallType(callType);
        messageProperties.setHeaderProperties(headersMap);
        messageProperties.setParams(paramsMap);
        messageProperties.setIgnoreEmptyHeaders(config.isIgnoreEmptyHeaders());
        messageProperties.setIgnoreEmptyParams(config.isIgnoreEmptyParams());

        addTimeouts(messageProperties);

        // The body comes from the map entry "body". A missing content type defaults to "String",
        // and that default is written into the map for later requests.
        if (configFormatsMapper.containsKey(BODY)) {
            if (!configFormatsMapper.containsKey(BODY_CONTENT_TYPE)) {
                configFormatsMapper.put(BODY_CONTENT_TYPE, "String");
            }
            BodyContentType bodyContentType = BodyContentType.fromString(configFormatsMapper.get(BODY_CONTENT_TYPE));
            messageProperties.setBodyContentType(bodyContentType);
            messageProperties.setMessageBody(configFormatsMapper.get(BODY));
        }

        ZalmeRioHttpResponse response = sendHttp(messageProperties, config.isShouldUseLock());

        // Error rules are also checked on successful responses. If the matched identifier is
        // listed as successful-but-treated-like-error, the status is set to 400 so that
        // handleErrors processes it below.
        if (response.getContent() != null && config.getErrorHandling() != null) {
            Map<String, String> matchingErrorMap = SimpleDSUtil.findMatchingObjectByIdentifier(config.getErrorHandling(),
                                                                                               ERROR_IDENTIFIER, FUNC,
                                                                                               response.getContent(),
                                                                                               String.valueOf(response.getStatusCode()),
                                                                                               ERROR_CODE_KEY);
            if (matchingErrorMap != null && config.getSuccessfulButTreatedLikeErrors() != null &&
                    config.getSuccessfulButTreatedLikeErrors().contains(matchingErrorMap.get(ERROR_IDENTIFIER))) {
                response.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            }
        }

        // A non-200 status leads to handleErrors, which either returns a response or throws.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            response = handleErrors(response, baseUrlStr, retryCount);
        }
        return response;
    }

    /**
     * Negative timeouts leave the message defaults in place. Zero and positive values are passed
     * on unchanged.
     */
    private void addTimeouts(ZalmeRioHttpMessageProperties messageProperties) {
        int readTimeout = config.getReadTimeout();
        if (readTimeout >= 0) {
            messageProperties.setReadTimeout(readTimeout);
        }

        int connectTimeout = config.getConnectTimeout();
        if (connectTimeout >= 0) {
            messageProperties.setConnectTimeout(connectTimeout);
        }
    }

    /**
     * Compares flattened keys by the integer in group 1 of the index pattern. For keys with list
     * indexes 2 and 10 it returns a negative result, where plain string order would put index 10
     * first.
     */
    static class ComparatorByListIndex implements Comparator<String> {
        private Pattern numPattern;

        ComparatorByListIndex(Pattern numPattern) {
            this.numPattern = numPattern;
        }

        @Override
        public int compare(String s1, String s2) {
            Matcher matcher1 = numPattern.matcher(s1);
            Matcher matcher2 = numPattern.matcher(s2);
            if (matcher1.find() && matcher2.find()) {
                try {
                    // Only the first match in each string is compared.
                    return Integer.compare(Integer.parseInt(matcher1.group(1)), Integer.parseInt(matcher2.group(1)));
                } catch (Exception ignored) {
                    // fall back to the default order below
                }
            }
            return -1; // if the numbers can't be found or parsed, the returned order will not be correct.
        }
    }

    /**
     * Each configured rule applies its named string function to the raw content with its value.
     * The first rule that matches marks the response as empty.
     */
    private boolean checkForEmptyResult(String responseContent) {
        // before extracting records, we examine if the response is indicated as empty
        if (config.getEmptyResults() == null) {
            return false;
        }
        for (Map<String, String> emptyResult : config.getEmptyResults()) {
            String funcName = emptyResult.get(FUNC);
            String value = emptyResult.get("value");
            if (SimpleDSUtil.applyStringFunc(funcName, responseContent, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps in order: empty check, literal replacements, flattening, key filtering and sorting,
     * then either URL extraction or grouping keys into records.
     */
    private List<String> getListOfRecordsFromResponse(String responseContent) throws IOException {
        List<String> recordList = new ArrayList<>();
        if (checkForEmptyResult(responseContent)) {
            return new ArrayList<>();
        }

        responseContent = replaceAllInContent(responseContent);

        // Flattening turns nested JSON into a single-level map whose keys are paths. Records can
        // then be found by matching those keys against a pattern.
        String flatContent = JsonFlattener.flatten(responseContent);
        Map<String, Object> jsonAsMap = mapper.readValue(flatContent, new TypeReference<HashMap<String, Object>>() {
        });

        // asPredicate uses find, so the path pattern may match anywhere in a key, not only at its
        // start.
        List<String> matchingKeys = jsonAsMap.keySet()
                .stream()
                .filter(pathToRecordPattern.asPredicate())
                .sorted(comparatorByListIndex)
                .collect(Collectors.toList());

        if (matchingKeys.isEmpty()) {
            return new ArrayList<>();
        }

        // In URL mode, each matching key's value is a URL string that getRecordsFromUrlList
        // fetches later.
        if (config.isRecordGivenAsUrl()) {
            for (String keyForUrls : matchingKeys) {
                recordList.add(String.valueOf(jsonAsMap.get(keyForUrls)));
            }

        } else {
            // Groups consecutive sorted keys that share the prefix matched in the first key of a
            // group. If the pattern matches "data[0]." in "data[0].id" and "data[0].ts", those
            // keys become one record with keys "id" and "ts", and "data[1].id" starts the next
            // record.
            HashMap<String, String> newMap = new HashMap<>();
            int i = 0;
            while (i < matchingKeys.size()) {
                Matcher matcher = pathToRecordPattern.matcher(matchingKeys.get(i));
                if (matcher.find()) {
                    String prefix = matcher.group(0);
                    String key = matchingKeys.get(i);

                    // Works only because sorting by list index puts all keys of one record next to
                    // each other. The break ends the scan once the last key is used.
                    while (key.startsWith(prefix)) {
                        newMap.put(key.substring(prefix.length()), String.valueOf(jsonAsMap.get(key)));
                        i++;
                        if (i != matchingKeys.size()) {
                            key = matchingKeys.get(i);
                        } else {
                            break;
                        }
                    }
                } else {
                    // If the pattern no longer finds a prefix, the records built so far are
                    // returned.
                    log.error("Problem in finding record using the path to record");
                    return recordList;
                }
                // The stripped single-level map is serialised and unflattened, which rebuilds the
                // record's nested JSON.
                String mapAsJson = mapper.writeValueAsString(newMap);
                recordList.add(JsonUnflattener.unflatten(mapAsJson));
                newMap.clear();
            }
        }
        return recordList;
    }

    /**
     * Replacements are literal text, not regular expressions. They run in the map's iteration
     * order, and each one works on the output of the previous one.
     */
    private String replaceAllInContent(String responseContent){
        Map<String, String> replaceAllMap = config.getReplaceAllMap();
        if (replaceAllMap == null){
            return responseContent;
        }
        for (Map.Entry<String,String> entry: replaceAllMap.entrySet()){
            responseContent = responseContent.replace(entry.getKey(), entry.getValue());
        }

        return responseContent;
    }

    private List<String> getRecordsFromUrlList(List<String> urlList) {
        List<String> records = new ArrayList<>();
        if (urlList == null || urlList.isEmpty()) {
            return records;
        }
        // Uses a copy of the shared map, so the "recordUrl" entry never lands in the shared map.
        // The requests themselves still build headers and parameters from the shared map.
        Map<String, String> urlFormatMapper = new HashMap<>(configFormatsMapper);
        for (String curBaseUrl : urlList) {
            urlFormatMapper.put("recordUrl", curBaseUrl);
            String curUrl =
                    parsePlaceholderText(config.getSingleRecordUrlFormat(), urlFormatMapper);
            try {
                // A failed fetch is logged and skipped, so the result can hold fewer records than
                // there were URLs.
                ZalmeRioHttpResponse res = sendRequest(curUrl);
                records.add(res.getContent());
            } catch (Exception e) {
                log.error("Error in retrieving records form url address, url = " + curUrl, e);
            }
        }
        return records;
    }

    /**
     * Stores the next token in the map, or null to end paging. A missing response or missing
     * content clears the token. For header location, the first header value whose group 1 is
     * non-empty wins. For body location, only a top-level field is read, and a token equal to the
     * previous one is treated as absent so the same page is not requested forever.
     */
    private void updateNextToken(ZalmeRioHttpResponse response) {
        String nextToken = null;
        if (response == null || response.getContent() == null) {
            configFormatsMapper.put(NEXT_TOKEN, null);
            return;
        }
        String type = StringUtils.isEmpty(config.getNextTokenFieldLocation()) ? CONTENT_FIELDS : config.getNextTokenFieldLocation();
        if (StringUtils.isEmpty(config.getNextTokenField())) {
            log.error("Asked to activate next token flow, though no next token field was given");
        } else {
            String nextTokenField = config.getNextTokenField();
            try {
                switch (type) {
                    case RESPONSE_HEADER_FIELDS:
                        // The header is looked up by the exact configured name.
                        List<String> values = response.getResponseHeaderFields().get(config.getNextTokenField());
                        if (values != null) {
                            for (String value : values) {
                                Matcher matcher = nextTokenFieldPattern.matcher(value);
                                if (matcher.find()) {
                                    String temp = matcher.group(1);
                                    if (StringUtils.isNotEmpty(temp)) {
                                        nextToken = temp;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case CONTENT_FIELDS:
                    default:
                        Map<String, Object> jsonAsMap = mapper.readValue(response.getContent(), new TypeReference<HashMap<String, Object>>() {
                        });

                        Object nextTokenObj = jsonAsMap.get(nextTokenField);
                        // Null, empty text and an unchanged token all end paging.
                        if (nextTokenObj == null || "".equals(nextTokenObj) || nextTokenObj.toString().equals(configFormatsMapper.get(NEXT_TOKEN))) {
                            nextToken = null;
                        } else {
                            nextToken = nextTokenObj.toString();
                        }
                        break;
                }
            } catch (Exception e) {
                log.error("Error in parsing response to retrieve next token", e);
            }
            // After a parse failure nextToken is still null, so paging stops.
            configFormatsMapper.put(NEXT_TOKEN, nextToken);
        }
    }

    /**
     * Fetches and extracts one page. If the send throws or returns nothing, the token is cleared
     * and an empty list comes back, which ends both paging loops. A non-200 response that
     * handleErrors returned instead of throwing also yields an empty list.
     */
    private List<String> getRecordsFromSingleRequest(Instant startTime, Instant endTime, int limit) throws Exception {
        String url = buildUrlString(startTime, endTime, limit);
        ZalmeRioHttpResponse response = null;
        try {
            response = sendRequest(url);
        } catch (Exception e) {
            log.debug("Exception in sending request : " + getFormDataLogType() + " url = " + url, e);
        }
        if (response == null) {
            log.debug("Error in getRecordsFromSingleRequest, " + url, new Exception());
            configFormatsMapper.put(NEXT_TOKEN, null);
            return new ArrayList<>();
        }
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

            String content = response.getContent();
            List<String> records = getListOfRecordsFromResponse(content);

            // The token is updated only from a non-empty page. An empty page clears it and ends
            // token paging.
            if (config.isActivateNextTokenFlow()) {
                if (!records.isEmpty()) {
                    updateNextToken(response);
                } else {
                    configFormatsMapper.put(NEXT_TOKEN, null);
                }
            }

            // URLs are resolved after the token update, so the token comes from the listing
            // response and not from the per-record responses.
            if (config.isRecordGivenAsUrl()) {
                records = getRecordsFromUrlList(records);
            }
            return records;
        }
        return new ArrayList<>();
    }

    /**
     * Handles a non-200 response. For a 4xx status, the rule matching the content or status code
     * decides the action, and a 4xx status with no matching rule returns the response unchanged.
     * Status 0 is reported as a network error, and every other status raises an unknown-error
     * exception. Retry settings are read from the map, so configuration fields, form data or
     * parsed variables can supply them.
     */
    public ZalmeRioHttpResponse handleErrors(ZalmeRioHttpResponse response, String baseUrlStr, int retryCount) throws Exception {
        config.getErrorHandling();
        String content = response.getContent();
        PluginException pluginException = null;
        if (response.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST &&
                response.getStatusCode() < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            Map<String, String> handleCurErrorMap = SimpleDSUtil.findMatchingObjectByIdentifier(
                    config.getErrorHandling(),
                    ERROR_IDENTIFIER,
                    FUNC,
                    content, String.valueOf(response.getStatusCode()), ERROR_CODE_KEY);
            if (handleCurErrorMap != null) {
                String handleBy;
                String identifier = handleCurErrorMap.get(ERROR_IDENTIFIER);
                // A rule without handleBy defaults to ALERT.
                if (!handleCurErrorMap.containsKey(HANDLE_BY)) {
                    log.debug("Did not specify how to hand error with identifier: " + identifier +
                                      "default set to ALERT");
                    handleBy = ALERT;
                } else {
                    handleBy = handleCurErrorMap.get(HANDLE_BY);
                }
                // A function handler first runs its registered function, for example to refresh a
                // token, then retries like RETRY. Its return value is ignored because the function
                // works through this data source.
                if (RETRY.equals(handleBy) || handleBy.startsWith(INVOKE_FUNC)) {
                    // invoke func first
                    if (handleBy.startsWith(INVOKE_FUNC)) {
                        String funcToInvoke = SimpleDSUtil.removePrefix(handleBy, INVOKE_FUNC);
                        try {
                            Method method = configParamsToFunctionMap.get(funcToInvoke);
                            method.invoke(null, this);
                        } catch (Exception e) {
                            log.error("Error while invoking function to config parameter", e);
                        }
                    }
                    int numRetries;
                    // The default is stored back in the map, so later calls read it without
                    // logging again.
                    String numberRetries = configFormatsMapper.get("numberRetries");
                    if (numberRetries == null) {
                        log.info("Asked to retry in error with identifier :" + identifier +
                                         "but did not specify number of retries. Number set to 5");
                        numRetries = DEFAULT_NUMBER_OF_RETRIES;
                        configFormatsMapper.put("numberRetries", String.valueOf(numRetries));
                    } else {
                        numRetries = Integer.parseInt(numberRetries);
                    }
                    int millisToWAit;
                    String millisToWaitBeforeRetrying = configFormatsMapper.get("MillisToWaitBeforeRetrying");
                    if (millisToWaitBeforeRetrying == null) {
                        log.info("Asked to retry in error with identifier :" + identifier +
                                         "but did not specify waiting time. Number set to 2000");
                        millisToWAit = DEFAULT_RETRY_WAITING_TIME;
                        configFormatsMapper.put("millisToWAit", String.valueOf(millisToWAit));
                    } else {
                        millisToWAit = Integer.parseInt(millisToWaitBeforeRetrying);
                    }

                    // With 5 retries, the first call has retryCount 0 and retries with 1, and so
                    // on. The call made with retryCount 5 raises the configured error instead of
                    // retrying again.
                    if (retryCount < numRetries) {

                        try {
                            Thread.sleep(millisToWAit);
                        } catch (InterruptedException ignored) {
                        }

                        retryCount++;
                        // The nested sendRequest runs its own error handling for a failure, so it
                        // may throw before it returns here.
                        ZalmeRioHttpResponse responseAfterRetry = sendRequest(baseUrlStr, retryCount);
                        if (responseAfterRetry.getStatusCode() == HttpURLConnection.HTTP_OK) {
                            return responseAfterRetry;
                        } else {
                            handleErrors(responseAfterRetry, baseUrlStr, retryCount);
                        }
                    } else {
                        // Retries are used up: the rule's error message is raised and the verify
                        // flag is set if the rule asks for it.
                        pluginException = new PluginException(handleCurErrorMap.get(ERROR_MESSAGE));
                        setIsAlertFlowTriggeredFlag(handleCurErrorMap);
                    }

                } else if (ALERT.equals(handleBy)) {
                    pluginException = new PluginException(handleCurErrorMap.get(ERROR_MESSAGE));
                    setIsAlertFlowTriggeredFlag(handleCurErrorMap);
                } else {
                    // A handleBy value that is none of RETRY, ALERT or a function prefix produces
                    // a generic error that includes the response.
                    pluginException = new PluginException("Unspecified error : " + response);
                }
            }

        } else if (response.getStatusCode() == 0) {
            pluginException = new PluginException("Network error in sending request. Check if the instance name is correct");
        } else {
            pluginException = new PluginException("Unknown error occurred" + response);
        }

        // The error is recorded as the last error message before it is thrown to the caller.
        if (pluginException != null) {
            setLastErrorMessage(pluginException);
            throw pluginException;
        }
        return response;
    }

    /**
     * Only the exact string "true" under "verify" sets the flag.
     */
    private void setIsAlertFlowTriggeredFlag(Map<String, String> handleCurErrorMap) {
        if ("true".equals(handleCurErrorMap.get("verify"))) {
            isAlertFlowTriggeredForVerify = true;
        }
    }

    /**
     * Probes only the first configured log type, over the last day with limit 10. Success needs
     * the request not to throw and the alert-for-verify flag to be unset. The flag is not cleared
     * here, so once it is set, later calls fail until the setter clears it.
     */
    @Override
    public boolean verifyConnection(ConfigurationDetails confFile) {
        List<Map<String, String>> allLogs = config.getLogTypes();
        Map<String, String> logType = allLogs.get(0);
        String logTypeId = logType.get("id");
        String logTypeName = logType.get(LOG_TYPE_NAME);
        loadTimeFieldToFormatMapper(logTypeId); // vital when the timeField is part of the query and or url
        configFormatsMapper.put(LOG_TYPE, logTypeId); // vital to configure correctly according to
        // log-type
        String curUrl = buildUrlString(Instant.now().minus(1, ChronoUnit.DAYS), Instant.now(), 10);
        boolean isVerifySuccesful = false;
        try {
            sendRequest(curUrl);
            isVerifySuccesful = !isAlertFlowTriggeredForVerify;
        } catch (Exception e) {
            log.debug("Exception in sending request for log type " + logTypeName, e);
            isVerifySuccesful = false;
        }
        return isVerifySuccesful;
    }

    /**
     * Converts one page of records into wrappers and adds them to the local buffer. Events outside
     * [startTime, endTime) and the reference event are dropped, and the rest are sorted by time.
     * Returns true only when at least one new event remains, which tells the time-shift loop
     * whether to continue.
     */
    private boolean loadFromListToLocalBuffer(List<String> records, Instant startTime, Instant endTime) {
        if (records.isEmpty()) {
            return false;
        }
        // Without backward order, records are read from last to first. With backward order, they
        // are read as given.
        int eventObjIndex = records.size() - 1; // this is relevant in case the records given in reverse order
        List<JsonWrapper> newRecords = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            try {
                String recordToConvert;
                if (config.isBackwardsOrderOfRetrievalInsideTimeFrame()) { // inspect correct order
                    recordToConvert = records.get(i);
                } else {
                    recordToConvert = records.get(eventObjIndex - i);
                }
                // the record holds either a list of events or a single event
                if (config.isRecordsAsList()) {
                    // In list mode each record is a JSON array of events. Events that cannot be
                    // converted are dropped one by one, and the rest of the record is kept.
                    List<ObjectNode> events = mapper.readValue(recordToConvert, new TypeReference<List<ObjectNode>>() {
                    });
                    List<JsonWrapper> curRecordList = eventObjectToJsonWrappers(events);
                    newRecords.addAll(curRecordList);
                } else { // record contains a single event
                    JsonWrapper curRecord =
                            eventObjectToJsonWrapper(mapper.readValue(recordToConvert, ObjectNode.class));
                    // In single-event mode, reaching the reference event stops the scan. Records
                    // after it in scan order are not read.
                    if (reference.getEvent() != null && reference.getEvent().getEventId().equals(curRecord.getId())) {
                        break;
                    }
                    newRecords.add(curRecord);
                }
            } catch (IOException | PluginException e) { // skip records that can't be mapped
                log.error("error in mapping events", e);
            }
        }
        // keep the records inside the time frame, except the reference event, sorted by time
        newRecords = newRecords.stream()
                .filter(record ->
                                (record.getTime().compareTo(startTime) >= 0 && record.getTime().isBefore(endTime)) &&
                                        (reference.getEvent() == null ||
                                                !reference.getEvent().getEventId().equals(record.getId())))
                .sorted(JSON_WRAPPER_BY_TIME_COMPARATOR)
                .collect(Collectors.toList());
        if (!newRecords.isEmpty()) {
            // Forward order appends, so a buffer holding events at times 1 and 2 plus new events
            // at 3 and 4 gives 1, 2, 3, 4. Backward order inserts the new batch at index 0, ahead
            // of the older ones.
            localBuffer.addAll(config.isBackwardsOrderOfRetrievalInsideTimeFrame() ? 0 : localBuffer.size(), newRecords);
        }
        return !newRecords.isEmpty();
    }

    private boolean loadEventsFromSingleRequestAndReturnIsValid(Instant startTime, Instant endTime,
                                                                int limit) throws Exception {
        List<String> records = getRecordsFromSingleRequest(startTime, endTime, limit);
        return loadFromListToLocalBuffer(records, startTime, endTime);
    }

    /**
     * Collects a frame in one of two ways. With the next-token flow, the same window is requested
     * again while the token in the map changes the URL or headers, until the token is empty.
     * Otherwise the window shrinks from the newest or oldest buffered event, shifted by
     * millisToShift, until a page adds nothing new. In init mode both ways stop once the buffer
     * reaches the configured minimum. An exception returns false.
     */
    private boolean eventsByTimeFrame(Instant startTime, Instant endTime, int limit) {
        Instant curStartTime = startTime;
        Instant curEndTime = endTime;
        JsonWrapper curStartEvent = null;
        // Clears the token so the first page of the frame is requested without one.
        configFormatsMapper.put(NEXT_TOKEN, null);
        try {
            if (config.isActivateNextTokenFlow()) {
                do {
                    // Each pass uses the original window. Only the token moves the paging forward.
                    loadEventsFromSingleRequestAndReturnIsValid(startTime, endTime, limit);

                    if (initMode &&
                            localBuffer.size() >=
                                    config.getMinNumberOfLines()) {
                        return true;
                    }

                } while (!(configFormatsMapper.get(NEXT_TOKEN) == null || "".equals(configFormatsMapper.get(NEXT_TOKEN))));

            } else {

                boolean responseContainedValidData;
                do {
                    if (localBuffer.isEmpty()) { // initial stages
                        curStartTime = startTime;
                        curEndTime = endTime;
                    } else { // localBuffer not empty
                        // Forward order shifts the start past the newest buffered event, and
                        // backward order moves the end before the oldest. For example, forward
                        // with the newest event at 5000 ms and a shift of 1 ms, the next window
                        // starts at 5001 ms and its end stays the same.
                        curStartEvent = config.isBackwardsOrderOfRetrievalInsideTimeFrame() ?
                                Collections.min(localBuffer, JSON_WRAPPER_BY_TIME_COMPARATOR) :
                                Collections.max(localBuffer, JSON_WRAPPER_BY_TIME_COMPARATOR);
                        long millisToShift = config.getMillisToShift();
                        // depending on if the data is given in backward or
                        // forward order, we choose which to shift
                        if (config.isBackwardsOrderOfRetrievalInsideTimeFrame()) {
                            curEndTime = curStartEvent.getTime();
                            curEndTime = curEndTime.minusMillis(millisToShift);
                        } else {
                            curStartTime = curStartEvent.getTime();
                            curStartTime = curStartTime.plusMillis(millisToShift);
                        }
                    }
                    responseContainedValidData = loadEventsFromSingleRequestAndReturnIsValid(curStartTime, curEndTime,
                                                                                             limit);
                } while ((((!(initMode && localBuffer.size() >= config.getMinNumberOfLines())) &&
                        responseContainedValidData)));
            }

            return true;
        } catch (Exception e) {
            // The log type is looked up defensively so that building the error message cannot
            // throw a second exception.
            String formDataLogType = "";
            try {
                formDataLogType = getFormDataLogType();
            } catch (Exception ignore) {
                // ignore
            }
            log.error("Error occurred for: " + formDataLogType, e);
            return false;
        }
    }

    /**
     * All or nothing: the inherited buffer receives this frame's events only if the whole
     * collection succeeded.
     */
    private void requestByTimeFrame(Instant startTime, Instant endTime, int limit) {
        localBuffer.clear();
        if (eventsByTimeFrame(startTime, endTime, limit)) {
            buffer.addAll(localBuffer);
        }
    }

    /**
     * Always returns 0. The paging loops read the minimum from the configuration instead.
     */
    public int getMinNumberOfLines() {
        return 0;
    }

    /**
     * Resolves each value template against the shared map and keeps the keys as they are. A null
     * format map gives an empty map.
     */
    public Map<String, String> createMapToRetrieveEvents(Map<String, String> formatMap) {
        Map<String, String> paramsMap = new HashMap<>();
        if (formatMap != null) {
            formatMap.forEach((key, val) -> paramsMap.put(key, parsePlaceholderText(val, configFormatsMapper)));
        }
        return paramsMap;
    }


    /**
     * replaces each placeholder, enclosed by the configured placeholder character, with its value from the map.
     */
    protected String parsePlaceholderText(String text, Map<String, String> map) {
        StringBuffer result = new StringBuffer();
        Matcher m = patternForPlaceHolder.matcher(text);
        while (m.find()) {
            // The value is escaped because appendReplacement treats "$" and "\" as special
            // characters. An empty name, as in "%%", is written back literally.
            if (!m.group(1).isEmpty()) {
                m.appendReplacement(result, SimpleDSUtil.escapeSpecialChar(map.get(m.group(1))));
            } else {
                m.appendReplacement(result, m.group(0));
            }
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * "SEC" multiplies by 1000, and any other resolution is read as milliseconds. The text is
     * parsed as a double and truncated, so "12.7" in SEC becomes 12000 ms.
     */
    private Instant getInstantFromTimeFieldInResolution(ObjectNode flatEvent, String path) {
        Instant timeFieldInstant;
        switch (config.getTimeFieldResolution()) {
            case "SEC":
                timeFieldInstant = Instant.ofEpochMilli(
                        (Double.valueOf(flatEvent.get(path).asText()).longValue()) * 1000);
                break;
            default:
                timeFieldInstant = Instant.ofEpochMilli(Double.valueOf(flatEvent.get(path).asText()).longValue());
                break;
        }
        return timeFieldInstant;
    }

    /**
     * Returns the first candidate whose path exists in the flattened event, or null after logging
     * when none exists.
     */
    private Map<String, String> getExistentPathToField(List<Map<String, String>> possiblePaths, ObjectNode flatEvent
            , String field) {
        for (Map<String, String> pathDataObject : possiblePaths) {
            if (flatEvent.has(pathDataObject.get(PATH))) {
                return pathDataObject;
            }
        }
        log.error("Did not find field: " + field + " in any of the given possible paths in event : " +
                          flatEvent.toString());
        return null;
    }

    /**
     * An event that fails to convert is logged and dropped. The others are still returned.
     */
    private List<JsonWrapper> eventObjectToJsonWrappers(List<ObjectNode> events) throws PluginException {
        List<JsonWrapper> jsonWrappers = new ArrayList<>();
        for (ObjectNode event : events) {
            try {
                JsonWrapper jsonWrapper = eventObjectToJsonWrapper(event);
                jsonWrappers.add(jsonWrapper);
            } catch (Exception e) { // just ignore this event
                log.error("Could not convert event to JsonWrapper. event = " + event.toString(), e);
            }
        }
        return jsonWrappers;
    }

    /**
     * Flattens the event so that nested paths become single keys, then finds its id and time with
     * the paths configured for the current form-data log type. A path entry with
     * "timeInResolution" set reads a numeric epoch value, and any other entry parses text with the
     * date-time formatter. The wrapper keeps the original nested event.
     */
    private JsonWrapper eventObjectToJsonWrapper(ObjectNode event) throws PluginException {
        List<Map<String, String>> timeFieldPossiblePaths = getPossiblePathsToField(config.getTimeFieldByType());
        List<Map<String, String>> idFieldPossiblePaths = getPossiblePathsToField(config.getIdFieldByType());

        ObjectNode flatEvent = null;
        try {
            flatEvent = mapper.readValue(JsonFlattener.flatten(event.toString()),
                                         ObjectNode.class);
        } catch (IOException e) {
            log.error("error while parsing event to flat event ", e);
        }
        Map<String, String> timeFieldData = getExistentPathToField(timeFieldPossiblePaths, flatEvent, "time");
        Map<String, String> idFieldData = getExistentPathToField(idFieldPossiblePaths, flatEvent, "Id");
        // Throws when either the id or the time cannot be found. Callers skip that event, or fall
        // back in getLastValidPoint.
        if (timeFieldData == null || idFieldData == null) {
            throw new PluginException("Did not find id or time field in event");
        }
        assert flatEvent != null;
        String id = flatEvent.get(idFieldData.get(PATH)).asText();
        String timeFieldPath = timeFieldData.get(PATH);
        String timeString = flatEvent.get(timeFieldPath).asText();
        Instant timeFieldInstant;
        if (Boolean.parseBoolean(timeFieldData.get("timeInResolution"))) {
            timeFieldInstant = getInstantFromTimeFieldInResolution(flatEvent, timeFieldPath);
        } else {
            timeFieldInstant = getDateTimeAsInstant(timeString);
        }
        return new JsonWrapper(event, id, timeFieldInstant);

    }

    /**
     * The text is parsed as a local date-time and read as UTC, so the configured format must
     * include both date and time fields.
     */
    private Instant getDateTimeAsInstant(String timeString) {
        return LocalDateTime.parse(timeString,
                                   dateTimeFormatter).toInstant(ZoneOffset.UTC);
    }

    /**
     * Requests a single record over the configured go-back window ending now. If the page is
     * empty, get(0) throws, and getLastValidPoint catches that and falls back.
     */
    private ObjectNode getOldestEvent() throws Exception {
        // Form data was copied into the map at init, so this checks for the load-all-log-types key
        // that loadLogTypeRelatedDataToFormatMapper also checks.
        if (configFormatsMapper.containsKey("XPLG_LOAD_ALL_LOG_TYPES")) {
            throw new Exception("Not getting oldest event as this is log-types request");
        }
        loadLogTypeRelatedDataToFormatMapper();
        getStartTimeAsInstant();
        Instant now = Instant.now();
        List<String> records = getRecordsFromSingleRequest(now.minus(config.getValidTimeFrameToGoBackInSeconds(),
                                                                     ChronoUnit.SECONDS), now, 1);
        ObjectNode event = mapper.readValue(records.get(0), ObjectNode.class);
        return event;
    }

    /**
     * Parses the map's startTime with the full date-time formatter. When the value is empty or
     * cannot be parsed, it falls back to the epoch.
     */
    private Instant getStartTimeAsInstant() {
        Instant startTime = epochInstant;
        String startTimeStr = configFormatsMapper.get(START_TIME);
        if (SimpleDSUtil.isNotEmpty(startTimeStr)) {
            try {
                startTime = getDateTimeAsInstant(startTimeStr);
            } catch (Exception e) {
                log.error("could not calculate startTime for oldestEvent", e);
            }
        }
        return startTime;
    }

    public boolean isAlertFlowTriggeredForVerify() {
        return isAlertFlowTriggeredForVerify;
    }

    /**
     * In this class, the only way to clear the flag that makes verifyConnection fail.
     */
    public void setAlertFlowTriggeredForVerify(boolean alertFlowTriggeredForVerify) {
        isAlertFlowTriggeredForVerify = alertFlowTriggeredForVerify;
    }
}
