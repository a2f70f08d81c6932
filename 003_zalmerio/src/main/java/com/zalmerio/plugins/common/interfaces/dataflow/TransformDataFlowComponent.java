/*
 * Turns the generic data flow component into a transform: apply hands each request straight to the
 * abstract transform, getType reports transform, and clone requests also ask for the result to be
 * cloned. During init, once the superclass init succeeds, six boolean settings are read from the
 * JSON configuration, each defaulting to false. A MetaInfoRequest is built only if at least one of
 * them is true. Subclasses then call updateWithExtsIfNeeded with an event and a target object. It
 * reads the event's ext value for each requested meta and passes its display name and value to the
 * overridable updateWithExt, which does nothing here.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.init.MetaInfoRequest;

import org.json.simple.JSONObject;

public abstract class TransformDataFlowComponent extends AbstractDataFlowComponent {

    /**
     * Configuration keys read in init; each holds a boolean and counts as false when absent.
     */
    public static final String INCLUDE_LOG_JSON_KEY = "includeLog";
    public static final String INCLUDE_FOLDER_JSON_KEY = "includeFolder";
    public static final String INCLUDE_HOST_JSON_KEY = "includeHost";
    public static final String INCLUDE_APP_TAG_JSON_KEY = "includeAppTag";
    public static final String INCLUDE_LOG_TYPE_JSON_KEY = "includeLogType";
    public static final String INCLUDE_LOG_PATH_JSON_KEY = "includeLogPath";

    /**
     * Stays null unless init finds at least one include flag set, and updateWithExtsIfNeeded
     * returns at once while it is null.
     */
    protected MetaInfoRequest metaInfoRequest = null;

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        boolean initOk = initResponse.isOK();
        // A failed superclass init is returned unchanged, so no configuration is read and
        // metaInfoRequest is not touched.
        if(!initOk) {
            return initResponse;
        }

        JSONObject conf = initRequest.getConf();
        JsonConfHandler confHandler = new JsonConfHandler(conf);

        boolean log = confHandler.get(INCLUDE_LOG_JSON_KEY, false);
        boolean folder = confHandler.get(INCLUDE_FOLDER_JSON_KEY, false);
        boolean host = confHandler.get(INCLUDE_HOST_JSON_KEY, false);
        boolean appTag = confHandler.get(INCLUDE_APP_TAG_JSON_KEY, false);
        boolean logType = confHandler.get(INCLUDE_LOG_TYPE_JSON_KEY, false);
        boolean logPath = confHandler.get(INCLUDE_LOG_PATH_JSON_KEY, false);

        // When all six flags are false no request is built, so metaInfoRequest keeps its earlier
        // value, which is null on a fresh instance.
        if(log || folder || host || appTag || logType || logPath) {
            metaInfoRequest = new MetaInfoRequest(log, folder, host, appTag, logType, logPath);
        }

        return initResponse;
    }

    /**
     * Subclasses do their processing here; apply forwards every request to it without change.
     */
    public abstract DataFlowApplyResponse transform(DataFlowApplyRequest request);

    @Override
    public DataFlowComponentType getType() {
        return DataFlowComponentType.transform;
    }

    @Override
    public DataFlowApplyResponse apply(DataFlowApplyRequest request) {
        return transform(request);
    }
    @Override
    protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
        super.updateCloneRequest(request);
        // Runs after the superclass has set its own flags, so the result is cloned on top of
        // whatever parts the superclass requested.
        request.setCloneResult(true);
    }

    protected void updateWithExtsIfNeeded(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event, Object obj) {
        // A null argument, or no requested meta, makes this call a no-op.
        if(this.metaInfoRequest == null || dataExtractor == null || event == null || obj == null) {
            return;
        }

        JSONObject exts = dataExtractor.getExts(event);
        if(exts == null) {
            return;
        }

        // Flags are read by the same index as MetaInfoRequest.EXT_KEYS, so flag i selects ext key
        // i.
        boolean[] metasToUse = metaInfoRequest.getMetasToUse();
        for(int i = 0; i < metasToUse.length; i++) {
            if(metasToUse[i]) {
                MetaInfoRequest.ExtKey extKey = MetaInfoRequest.EXT_KEYS[i];
                // Keys are looked up with an "ext." prefix; String.valueOf turns a missing entry
                // into the text "null" rather than a null reference.
                String extValue = String.valueOf(exts.get("ext." + extKey.getKey()));
                extValue = handleVirtualFields(dataExtractor, event, extKey, extValue);
                updateWithExt(obj, extKey.getExtDisplayName(), extValue);
            }
        }
    }

    /**
     * Only for the Host key does an origHost string in the event's original data replace the ext
     * value; any other key, or an origHost that is not a String, leaves the value as read.
     */
    private String handleVirtualFields(DataFlowEventDataExtractor dataExtractor, DataFlowEvent event, MetaInfoRequest.ExtKey extKey, String extValue) {
        if(MetaInfoRequest.ExtKey.Host == extKey) {
            Object origHost = dataExtractor.getOrigData(event).get("origHost");
            if(origHost instanceof String) {
                extValue = (String) origHost;
            }
        }
        return extValue;
    }

    //this method is to be overriden by extending classes.
    protected void updateWithExt(Object obj, String extDisplayName, String extValue) {
        //base implementation does nothing.
    }

}
