/*
 * Lazily builds and keeps objects derived from a SimplePluginConfigObject: three date/time
 * formatters, a compiled record-path pattern, a list-index comparator and a string map of simple
 * config values. Each getter builds its object from the config passed on the first call and
 * returns that same object on every later call, so the first config seen decides the result. The
 * formatters are fixed to UTC. The config map is filled by reflection over the config class's
 * declared fields and their getters.
 */
package com.zalmerio.plugins.impl.simpleplugin;

import com.zalmerio.plugins.impl.simpleplugin.pojo.config.SimplePluginConfigObject;
import com.zalmerio.plugins.impl.simpleplugin.util.SimpleDSUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DatasourceCache {
    private DateTimeFormatter timePartFormatter;
    private DateTimeFormatter dateTimeFormatter;
    private DateTimeFormatter datePartFormatter;

    private Pattern pathToRecordPattern;

    private SimplePluginDataSource.ComparatorByListIndex comparatorByListIndex;

    private Map<String, String> configDataMap;

    private static class InstanceHolder {
        private static final DatasourceCache instance = new DatasourceCache();
    }

    public DatasourceCache getInstance() {
        return DatasourceCache.InstanceHolder.instance;
    }

    /**
     * The UTC zone lets this formatter format an Instant, which has no zone of its own.
     */
    public DateTimeFormatter getDateTimeFormatter(SimplePluginConfigObject config) {
        if (dateTimeFormatter == null)
            dateTimeFormatter = DateTimeFormatter.ofPattern(config.getDateTimeFormat()).withZone(ZoneOffset.UTC);
        return dateTimeFormatter;
    }

    public DateTimeFormatter getdatePartFormatterr(SimplePluginConfigObject config) {
        if (datePartFormatter == null)
            datePartFormatter = DateTimeFormatter.ofPattern(config.getDatePartFormat()).withZone(ZoneOffset.UTC);
        return datePartFormatter;
    }

    public DateTimeFormatter getTimePartFormatter(SimplePluginConfigObject config) {
        if (timePartFormatter == null)
            timePartFormatter = DateTimeFormatter.ofPattern(config.getTimePartFormat()).withZone(ZoneOffset.UTC);
        return timePartFormatter;
    }

    /**
     * The pattern comes from getPathToSingleRecordFromInitialResponse; a later call with a
     * different config still returns the first compiled pattern.
     */
    public Pattern pathToRecordPattern(SimplePluginConfigObject config) {
        if (pathToRecordPattern == null)
            pathToRecordPattern = Pattern.compile(config.getPathToSingleRecordFromInitialResponse());
        return pathToRecordPattern;
    }

    /**
     * For each declared field, the getter name is built from the field name and the getter is
     * invoked. Only Integer, String and Boolean results are kept, stored as strings. For example,
     * an int field port holding 8080 is read through getPort(), boxed to Integer, and stored as
     * "port" -> "8080". A field with no public getter of that name makes getMethod throw
     * NoSuchMethodException, which stops the loop and keeps the entries already added. Calling
     * again overwrites the same keys.
     */
    public void computeConfigDataMap(SimplePluginConfigObject config) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {

        if (configDataMap == null)
            configDataMap = new HashMap<>();

        Field[] fields = config.getClass().getDeclaredFields();
        for(Field f : fields) {
            String curFieldName = f.getName();

            String getterName = null;

            // Only the primitive type is named "boolean", so a Boolean wrapper field is read
            // through a get-prefixed getter.
            if("boolean".equals(f.getType().getName())) {
                getterName = "is" + SimpleDSUtil.ucFirst(curFieldName);
            }
            else {
                getterName = "get" + SimpleDSUtil.ucFirst(curFieldName);
            }

            Method curGetter = config.getClass().getMethod(getterName);
            Object curVal = curGetter.invoke(config);

            // Null values and other types such as long or collections fail these checks and are
            // left out of the map.
            if(curVal instanceof Integer || curVal instanceof String || curVal instanceof Boolean) {
                configDataMap.put(curFieldName, String.valueOf(curVal));
            }
        }
    }

    /**
     * The map is computed only when it does not exist yet, so after the first call the config
     * argument is not read.
     */
    public Map<String, String> getConfigDataMap(SimplePluginConfigObject config) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (configDataMap == null) {
            computeConfigDataMap(config);
        }
        return configDataMap;
    }

    /**
     * The comparator is built from the compiled getIndexOfRecordPattern of the first config
     * passed.
     */
    public SimplePluginDataSource.ComparatorByListIndex getComparatorByListIndex(SimplePluginConfigObject config) {
        if(comparatorByListIndex == null)
            comparatorByListIndex = new SimplePluginDataSource.ComparatorByListIndex(Pattern.compile(config.getIndexOfRecordPattern()));
        return comparatorByListIndex;
    }
}
