/*
 * Rewrites backslash escape sequences in an event's result according to a configured table. init
 * parses the escapes setting into EscapeInfo entries, each a character and its replacement, and
 * transform runs escape over the result string with that list. Sequences whose character is not in
 * the table are copied through unchanged, and an empty table makes transform pass the event on
 * untouched.
 */
package com.zalmerio.plugins.impl.dataflow.transformers;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.util.PluginsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.exceptions.DataFlowConfigSyntaxException;

public class DataFlowEscapeCharsTransformer extends TransformDataFlowComponent {

    /**
     * One table entry: the character that follows a backslash in the input, and the text that
     * replaces the backslash and that character together.
     */
    private static class EscapeInfo {
        char from;
        String to;

        public EscapeInfo(char from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Filled by init in configuration order; escape uses the first entry whose from matches, so an
     * earlier duplicate character wins.
     */
    protected List<EscapeInfo> escapeInfos = new ArrayList<>();

    public static final String ESCAPES = "escapes";
    public static final String KEY_TO_VALUE_SEP = "keyToValueSep";
    public static final String KEY_VALUE_PAIR_SEP = "keyValuePairSep";

    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        if (!initResponse.isOK()) {
            return initResponse;
        }
        JSONObject conf = initRequest.getConf();
        JsonConfHandler confHandler = new JsonConfHandler(conf);
        String escapes = confHandler.get(ESCAPES, null);
        String keyToValueSep = confHandler.get(KEY_TO_VALUE_SEP, "=");
        String keyValuePairSep = confHandler.get(KEY_VALUE_PAIR_SEP, ",");
        // A missing escapes setting or an empty separator fails init; with the default separators
        // a setting such as n=X,t=Y yields two entries.
        if (PluginsUtil.isEmpty(keyToValueSep) || PluginsUtil.isEmpty(keyValuePairSep) || PluginsUtil.isEmpty(escapes)) {
            return DataFlowComponentInitResponse.notOk();
        }
        try {
            // String.split treats both separators as regular expressions, so a separator like | or
            // . must be written in regex form; an invalid pattern ends up in the generic catch
            // below.
            String[] pairs = escapes.split(keyValuePairSep);
            for (String pair : pairs) {
                String[] keyToValue = pair.split(keyToValueSep);
                char from = '\0';
                String key = keyToValue[0];
                // A key is either the bare character (n) or a backslash plus the character (\n),
                // and both give from 'n'; an empty key or any longer text is rejected.
                if (key.length() == 1) {
                    from = key.charAt(0);
                } else if (key.length() == 2 && key.charAt(0) == '\\') {
                    from = key.charAt(1);
                } else {
                    throw new DataFlowConfigSyntaxException("Each key must start with a \\ followed by a single char to be replaced");
                }
                // split drops trailing empty strings, so a pair like n= comes back as one element
                // and maps n to the empty string, which deletes the sequence.
                escapeInfos.add(new EscapeInfo(from, keyToValue.length > 1 ? keyToValue[1] : ""));
            }
        } catch (DataFlowConfigSyntaxException dataFlowConfigSyntaxException) {
            throw dataFlowConfigSyntaxException;
        } catch (Exception e) {
            log.error("Could not initialize escape transformer", e);
        }
        return initResponse;
    }

    public String getName() {
        return "escapeChars";
    }

    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        // With no entries the event is passed on as it is, without cloning.
        if (CollectionUtils.isEmpty(escapeInfos)) {
            return DataFlowApplyResponse.continueWithoutCloning(event);
        }
        Object result = event.getResult();
        String escaped = escape(result);
        event.setResult(escaped);
        return DataFlowApplyResponse.continueWithCloning(event);
    }

    /**
     * Scans once, holding a pending backslash in foundEscape. Example with n mapped to X: the
     * input a, backslash, n, b gives aXb, while a, backslash, q, b stays as it was. A null input
     * returns null.
     */
    private String escape(Object data) {
        if (data != null) {
            String srcStr = data.toString();
            StringBuilder result = new StringBuilder(srcStr.length());
            int index = -1;
            int length = srcStr.length();
            boolean foundEscape = false;
            for (int i = 0; i < length; ++i) {
                char c = srcStr.charAt(i);
                if (foundEscape) {
                    boolean found = false;
                    for (EscapeInfo escapeInfo : escapeInfos) {
                        if (c == escapeInfo.from) {
                            result.append(escapeInfo.to);
                            found = true;
                            break;
                        }
                    }
                    // Unmapped character: restore the backslash. A second backslash is not
                    // appended here because it stays pending as the start of the next sequence.
                    if (!found) {
                        result.append('\\');
                        if (c != '\\') {
                            result.append(c);
                        }
                    }

                    if (c != '\\' || found) {
                        foundEscape = false;
                    }
                } else if (c == '\\') {
                    foundEscape = true;
                } else {
                    result.append(c);
                }
            }

            // A backslash at the very end has no following character, so it is emitted as is.
            if (foundEscape) {
                result.append('\\');
            }
            return result.toString();
        } else {
            return null;
        }
    }


    /**
     * Calls escape without init, so the table is empty and each backslash pair in the sample
     * prints back unchanged.
     */
    public static void main(String[] args) {
        DataFlowEscapeCharsTransformer dataFlowEscapeCharsTransformer = new DataFlowEscapeCharsTransformer();
        String oldResult = "a\\/b\\nc\\nd\\re\\\"f";
        System.out.println(oldResult);
        String escaped = dataFlowEscapeCharsTransformer.escape(oldResult);
        System.out.println(escaped);
    }
}
