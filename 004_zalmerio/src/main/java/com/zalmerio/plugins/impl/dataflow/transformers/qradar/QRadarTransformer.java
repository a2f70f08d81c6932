/*
 * Turns each event into CEF output by choosing a CefTransformer for that event from a template
 * list and passing the transform to it. init records the formatter mode and keeps the whole
 * original conf. The first call to createCefTransformer loads the template list from
 * sourcesToConfs.json under the default conf path and keeps it on this instance.
 * getOrCreateCefFormatterInfo reads the event's source value. It then either builds a transformer
 * directly or caches one per source value in a map stored in the sandbox, so the template lookup
 * and CefTransformer init run once per distinct value.
 */
package com.zalmerio.plugins.impl.dataflow.transformers.qradar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowCloneUtil;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.SandBoxContextDataInfo;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.impl.dataflow.transformers.cef.CefTransformer;

import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.dataflow.exceptions.DataFlowRuntimeException;

public class QRadarTransformer extends TransformDataFlowComponent
{
    public static final String TEMPLATES_LOG_TYPE_CONFS_FILE_NAME = "/templates/sourcesToConfs.json";
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final String CEF_FORMATTER_FOR_Q_RADAR = "cefFormatterForQRadar";
    public static final String AUTO_SELECTED_FORMATTER = "auto";
    public static final String CUSTOM_SELECTED_FORMATTER = "custom";

    /**
     * Any value other than auto, custom included, is matched case-insensitively against template
     * ids in createCefTransformer. auto picks a template from the event's sources instead.
     */
    protected String selectedCefFormatterId = AUTO_SELECTED_FORMATTER;
    /**
     * Names the ext field that holds the event's sources. Only a custom formatterId lets the conf
     * change it from logtype.
     */
    protected String sourceType = "logtype";
    /**
     * Kept whole so that each built CefTransformer starts from a clone of it.
     */
    protected JSONObject origConf = null;
    /**
     * Stays null until the template file is read successfully. A missing or unparsable file leaves
     * it null, so the next call reads the file again.
     */
    protected List<ConfInfo> allConfInfos = null;

    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        boolean initOK = initResponse.isOK();
        if (!initOK)
            return initResponse;

        JSONObject conf = initRequest.getConf();
        this.origConf = conf;
        try {
            JsonConfHandler confHandler = new JsonConfHandler(conf);
            this.selectedCefFormatterId = confHandler.get("formatterId", this.selectedCefFormatterId);
            // sourceType is read only in custom mode. In auto mode, or with a named id, it stays
            // logtype.
            if (CUSTOM_SELECTED_FORMATTER.equalsIgnoreCase(this.selectedCefFormatterId))
                this.sourceType = confHandler.get("sourceType", this.sourceType);
            return initResponse;
        } catch (Throwable t) {
            this.log("Could not initialize qradar transformer", LoggingLevel.ERROR, t, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }
    }

    /**
     * Hands the whole event to the selected CefTransformer, so the response is whatever that
     * transformer returns.
     */
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        CefTransformer cefFormatter = getOrCreateCefFormatterInfo(request.getContext(), request.getEvent());
        if (cefFormatter != null)
            return cefFormatter.transform(request);
        this.log("Qradar - could not transform using CEF formatter execute func", LoggingLevel.ERROR, null, request.getContext());
        return DataFlowApplyResponse.error();
    }

    /**
     * Builds and initializes one CefTransformer for a comma-separated sources string. Failures
     * here surface as a RuntimeException, not as a null return.
     */
    private CefTransformer createCefTransformer(DataFlowContext context, String eventSources) throws DataFlowRuntimeException {
        JSONParser jsonParser = new JSONParser();
        if (this.allConfInfos == null) {
            File logTypeConfsFile = new File(this.defaultConfPath + "/templates/sourcesToConfs.json");
            if (logTypeConfsFile.exists())
                try {
                    // Each array entry needs an id, sources as an array of string arrays, and conf
                    // as an object. A missing sources array or a wrong type ends in the
                    // RuntimeException thrown from the catch below.
                    JSONArray arr = (JSONArray)jsonParser.parse(new FileReader(new File(this.defaultConfPath + "/templates/sourcesToConfs.json")));
                    List<ConfInfo> tmpColInfo = new ArrayList<>();
                    for (Object o : arr) {
                        JSONObject obj = (JSONObject)o;
                        ConfInfo ci = new ConfInfo();
                        ci.setId(obj.get("id") + "");

                        // Each inner array is one alternative: a set of names that must all be
                        // present for the entry to match in auto mode.
                        HashSet<HashSet<String>> sources = new HashSet<>();
                        JSONArray sourcesArr = (JSONArray)obj.get("sources");
                        for (Object sourceSet : sourcesArr) {
                            JSONArray sourceSetArr = (JSONArray)sourceSet;
                            HashSet<String> sourcesHashSet = new HashSet<>();

                            sourceSetArr.forEach(source -> sourcesHashSet.add(source + ""));
                            sources.add(sourcesHashSet);
                        }
                        ci.setSources(sources);

                        ci.setConf((JSONObject)obj.get("conf"));
                        tmpColInfo.add(ci);
                    }
                    // Assigned only after every entry has parsed, so a failure midway never leaves
                    // a partial list cached.
                    this.allConfInfos = tmpColInfo;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
        }
        // Reached with a null list when the file does not exist.
        if (this.allConfInfos == null) {
            this.log("no /templates/sourcesToConfs.json for qradar transformer", LoggingLevel.ERROR, null, context);
            throw new RuntimeException("no /templates/sourcesToConfs.json for qradar transformer");
        }
        Optional<ConfInfo> confInfo = null;
        if (AUTO_SELECTED_FORMATTER.equalsIgnoreCase(this.selectedCefFormatterId)) {
            // Splits the event's value into a set, so win,dns becomes {win, dns}. Set.of throws
            // IllegalArgumentException on a repeated name such as win,win.
            Set<String> eventSourcesSet = Set.of(eventSources.split(","));
            // Picks the first entry in file order where some inner source set is a subset of the
            // event's sources. With event win,dns,fw and entry sources [[win,dns],[proxy]], the
            // first set matches. An empty inner set matches every event.
            confInfo = this.allConfInfos.stream().filter(info -> {
                        for (HashSet<String> sourcesSet : info.sources) {
                            if (eventSourcesSet.containsAll(sourcesSet)) return true;
                        }
                        return false;
                    }).findFirst();
        } else {
            // This mode ignores the event's sources and picks the first entry whose id equals
            // formatterId, ignoring case.
            confInfo = this.allConfInfos.stream().filter(info -> this.selectedCefFormatterId.equalsIgnoreCase(info.id))
                    .findFirst();
        }
        if (confInfo.isEmpty()) {
            this.log("no conf for eventSources = " + eventSources + " for qradar transformer", LoggingLevel.ERROR, null, context);
            throw new RuntimeException("no conf for eventSources = " + eventSources + " for qradar transformer");
        }
        CefTransformer cefTransformer = new CefTransformer();
        // Cloned so that overlaying template keys never changes origConf, which transformers built
        // later for other sources also start from.
        JSONObject clonedConf = (JSONObject)DataFlowCloneUtil.cloneObj(this.origConf);

        JSONObject conf = confInfo.get().getConf();
        for (Object k : conf.keySet()) {
            String key = String.valueOf(k);
            Object value = conf.get(key);
            // The template's configuration value must be a JSON object, or the cast throws. It is
            // stored in the merged conf as JSON text.
            if (key.equals("configuration")) value = ((JSONObject)value).toJSONString();
            // Template keys replace keys of the same name from the original conf.
            clonedConf.put(key, value);
        }
        cefTransformer.init(new DataFlowComponentInitRequest(context, clonedConf));
        return cefTransformer;
    }

    /**
     * One template entry: the source sets that select it in auto mode, its id for selection by
     * name, and the conf laid over the original conf.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ConfInfo {
        HashSet<HashSet<String>> sources;
        JSONObject conf;
        String id;

        public HashSet<HashSet<String>> getSources() {
            return this.sources;
        }

        public void setSources(HashSet<HashSet<String>> sources) {
            this.sources = sources;
        }

        public JSONObject getConf() {
            return this.conf;
        }

        public void setConf(JSONObject conf) {
            this.conf = conf;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Sandbox-held cache of built transformers, keyed by source type plus source value. The map is
     * transient, so an instance restored by Java deserialization has a null map.
     */
    private static class CefFormatterInfo implements Serializable {
        private static final long serialVersionUID = -7505970493873792925L;

        transient Map<String, CefTransformer> sourceKeyToCefTransformer = new HashMap<>();

        public Map<String, CefTransformer> getSourceKeyToCefTransformer() {
            return this.sourceKeyToCefTransformer;
        }

        public void setSourceKeyToCefTransformer(Map<String, CefTransformer> sourceKeyToCefTransformer) {
            this.sourceKeyToCefTransformer = sourceKeyToCefTransformer;
        }
    }

    /**
     * Finds the transformer for one event. The cache key joins sourceType and the raw value, so
     * logtype and win,dns give logtypewin,dns. win,dns and dns,win are different keys and build
     * separate transformers, even when they select the same template.
     */
    protected CefTransformer getOrCreateCefFormatterInfo(DataFlowContext context, DataFlowEvent event) {
        JSONObject exts = context.getDataExtractor().getExts(event);
        // String concatenation turns a missing ext into the text null. In auto mode that matches
        // only templates with an empty source set or one holding just null.
        String eventSources = exts.get("ext." + this.sourceType) + "";
        DataFlowSandBoxContext sandBox = context.getSandBox();
        if (sandBox != null) {
            String key = this.sourceType + eventSources;
            // One CefFormatterInfo per sandbox under the fixed name cefFormatterForQRadar, created
            // on first use so that later events share its map.
            CefFormatterInfo cefFormatterInfo = (CefFormatterInfo)sandBox.getData(SandBoxContextDataInfo.DEFAULT, "cefFormatterForQRadar");
            if (cefFormatterInfo == null) {
                cefFormatterInfo = new CefFormatterInfo();
                sandBox.addData(SandBoxContextDataInfo.DEFAULT, "cefFormatterForQRadar", cefFormatterInfo);
            }
            // A transformer is built only for an unseen key. If createCefTransformer throws,
            // nothing is stored, and the next event with that key tries again.
            return cefFormatterInfo.getSourceKeyToCefTransformer()
                    .computeIfAbsent(key, x -> createCefTransformer(context, eventSources));
        }
        // Without a sandbox, a new CefTransformer is built and initialized for every event; only
        // the template list stays cached on this instance.
        return createCefTransformer(context, eventSources);
    }

    public String getName() {
        return "qradartrans";
    }
}
