/*
 * Sends alert messages to webhook endpoints over HTTP and keeps the list of subscribed members in
 * a JSON file under the cache path. initialize reads the call type and base URL from the plugin
 * configuration and a subscribe message from the configuration directory. Later calls use these
 * fields, so initialize must run before send or sendDataRequest. send fills a per-module template
 * with the request params, resolves recipients from the request and from the saved members, and
 * posts once per member. sendDataRequest saves or loads the member file, posting the subscribe
 * message to each newly added member before saving.
 */
package com.zalmerio.plugins.impl.webhook;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.exception.PluginException;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.DataRequestResponse;
import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.ServiceManager;
import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;
import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.plugins.HttpBaseSender;
import com.zalmerio.plugins.impl.webhook.pojo.WebhookDataMember;
import com.zalmerio.plugins.impl.webhook.util.WebhookUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The HTTP send(ZalmeRioHttpMessageProperties) call and the log, cachePath and defaultConfPath
 * members used below are inherited, not declared in this class.
 */
public class WebhookBasedSender extends HttpBaseSender implements Sender {

    private static final String CALL_TYPE_ATT = "callType";
    private static final String BASE_URL_ATT = "baseUrl";
    private static final String SUBSCRIBE_MESSAGE_FILE_NAME = "/subscribe-message.json";
    private static final String KEYS_CONFIGURATION_FILE_NAME = "/keys-configuration.json";
    private static final String MEMBERS_DATA_FILE_NAME = "/data-members.json";
    /**
     * Joined with the lowercased module type and ".json"; for example SYSTEM_ALERT gives
     * /template-message-system_alert.json.
     */
    private static final String TEMPLATE_JSON_FILE_PREFIX = "/template-message-";
    /**
     * Starts empty, so subscribe requests still have a body when no subscribe file exists.
     */
    private JSONObject subscribeMessage;
    /**
     * Stays null unless initialize reads a JSON configuration that has content.
     */
    private CallType callType;
    /**
     * Prefix joined to each member's webhook; reset to "" when absent so the concatenation yields
     * the webhook alone rather than a "null" prefix.
     */
    private String baseUrl = "";

    public WebhookBasedSender() {
        this.subscribeMessage = new JSONObject();
    }

    @Override
    public boolean initialize(ConfigurationDetails confFile, ServiceManager serviceManager) {
        // Its result is what this method returns, unless the configuration JSON fails to parse.
        boolean result = super.initialize(confFile, serviceManager);
        if (confFile.getType().equals(ConfigurationFileType.JSON)) {
            if(confFile.getContent() != null) {
                try {
                    JSONObject confJson = (JSONObject) new JSONParser().parse(confFile.getContent());
                    // The value must be the exact name of a CallType constant, since Enum.valueOf
                    // matches case-sensitively.
                    callType = CallType.valueOf((String) confJson.get(CALL_TYPE_ATT));
                    baseUrl = (String)confJson.get(BASE_URL_ATT);
                    if(baseUrl == null) {
                    	baseUrl = "";
                    }
                } catch (org.json.simple.parser.ParseException e) {
                    log.error("Could not parse plugin configuration json", e);
                    // A parse error returns before the subscribe message is read.
                    return false;
                }
            }
        }


        // Read from the configuration directory, unlike the templates and keys file, which come
        // from defaultConfPath.
        File subscribeMsgFile = new File(confFile.getConfigurationDir() + SUBSCRIBE_MESSAGE_FILE_NAME);
        if (subscribeMsgFile.exists()) {
            try {
                subscribeMessage = (JSONObject) new JSONParser().parse(new FileReader(subscribeMsgFile));
            } catch (Throwable e) {
                log.error("Error trying to parse subscribe slack message", e);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public XplgResponse send(XplgRequest request) {
        XplgResponse response = new XplgResponse();
        if (request != null) {
            // The module type picks the template file and decides whether members who did not opt
            // in to system alerts are skipped.
            ZalmeRioModuleType sourceModuleType = (ZalmeRioModuleType) request.getParam("sourceModule");

            //load the template message according to the source module type
            JSONObject message = loadTemplateMessageJson(sourceModuleType);
            // May be null when the keys file is missing or unreadable; it is passed on to
            // WebhookUtils as is.
            JSONObject keyConf = loadJsonKeysConfiguration();
            try {
                // A merge failure returns an invalid response before any member is contacted.
                message = WebhookUtils.merge(message, request.getParams(), keyConf, log);
            } catch (PluginException e) {
                String msg = "can not merge data with templates";
                log.error(msg, e);
                response.updateMessage(msg,false);
                return response;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            ZalmeRioHttpMessageProperties httpMessage = new ZalmeRioHttpMessageProperties();
            // Members given directly in the request; Jackson maps a missing param to null, which
            // the check below handles.
            List<WebhookDataMember> dataMembers = objectMapper
                    .convertValue(request.getParam("dataMembersId"),
                            new TypeReference<List<WebhookDataMember>>() {
                            });
            // Stays null when neither route finds a recipient, which selects the no-members branch
            // at the end.
            Set<WebhookDataMember> dataMembersSet = null;
            if (dataMembers != null && dataMembers.size() > 0) {
                dataMembersSet = new HashSet<>(dataMembers);
            }

            List<String> customTargetsNamesList = objectMapper
                    .convertValue(request.getParam("customTargets"),
                            new TypeReference<List<String>>() {
                            });
            if (customTargetsNamesList != null && customTargetsNamesList.size() > 0) {
                Set<String> customTargetsNamesSet = new HashSet<>(customTargetsNamesList);
                // Custom target names are matched exactly against the names in the saved member
                // file; names with no saved member are dropped. A member given both ways keeps one
                // copy only where WebhookDataMember equality treats the two as equal.
                List<WebhookDataMember> webhookDataMembers = loadSavedMembers();
                if ((webhookDataMembers != null) && (!customTargetsNamesSet.isEmpty())) {
                    for (WebhookDataMember webhookDataMember : webhookDataMembers) {
                        if (customTargetsNamesSet.contains(webhookDataMember.getName())) {
                            if (dataMembersSet == null) {
                                dataMembersSet = new HashSet<>();
                            }
                            dataMembersSet.add(webhookDataMember);
                        }
                    }
                }
            }

            httpMessage.setCallType(callType);
            httpMessage.setMessageBody(message);
            if (dataMembersSet != null) {
                boolean validation = true;
                // HashSet iteration order is unspecified, so the order in which members are
                // contacted, and named in a failure message, can vary.
                for (WebhookDataMember member : dataMembersSet) {
                    try {
                        WebhookUtils.addAfterMergeData(message, keyConf, member);
                    } catch (PluginException e) {
                        String msg = "could not add after merge data";
                        log.error(msg, e);
                        response.updateMessage(msg, false);
                        return response;
                    }
                    // For example, an empty baseUrl and a member whose webhook is a full address
                    // send to that address unchanged; a null webhook sends to baseUrl alone.
                    httpMessage.setBaseUrl(baseUrl + (member.getWebhook() == null ? "" : member.getWebhook()));
                    try {
                        //if the message is a System alert and the member didn't select to send sys alerts then don't send him
                        if (!sourceModuleType.equals(ZalmeRioModuleType.SYSTEM_ALERT) || member.isSendSysAlert()) {
                            ZalmeRioHttpResponse httpResponse = send(httpMessage);
                            // Any status outside 200–299 counts as a failure, for example 199, 302
                            // or 500.
                            if ((200 > httpResponse.getStatusCode()) || (300 <= httpResponse.getStatusCode())) {
                                validation = false;
                                //if the plugin could not send alert to this member, update the response to be not valid
                                //and collect the member name in message property that the plugin could not send to
                                if (response.getValidation()) {
                                    String responseMsgStr = response.getMessage();
                                    response.updateMessage("Plugin could not send message (reason: " + responseMsgStr + ") to member: " + member.getName(), false);
                                } else {
                                    response.updateMessage(response.getMessage() + ", " + member.getName(), false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        validation = false;
                        log.error("Plugin could not send message to member: " + member.getName(), e);
                        //if the plugin could not send alert to this member, update the response to be not valid
                        //and collect the member name in message property that the plugin could not send to
                        if (response.getValidation()) {
                            String responseMsgStr = response.getMessage();
                            response.updateMessage("Plugin could not send message (reason: " + responseMsgStr + ") to member: " + member.getName(), false);
                        } else {
                            response.updateMessage(response.getMessage() + ", " + member.getName(), false);
                        }
                    }
                }
                // Valid only when every contacted member answered with a 2xx status; members
                // skipped for system alerts do not count as failures.
                response.setValid(validation);
            } else {
                log.error("Plugin plugin did not send " + sourceModuleType.toString() + " because no members were sent");
                response.updateMessage("Plugin plugin did not send " + sourceModuleType.toString() + " because no members were sent", false);
            }
        }
        // A null request returns the freshly built response unchanged.
        return response;
    }

    @Override
    public XplgResponse verify(XplgRequest request) {
        XplgResponse response = new XplgResponse();
        if (request != null) {
            // Validity here means at least one member is saved; no endpoint is contacted, and
            // otherwise the response keeps its default validity.
            List<WebhookDataMember> webhookDataMembers = loadSavedMembers();
            if (webhookDataMembers != null && webhookDataMembers.size() > 0) {
                response.setValid(true);
            }
        }
        return response;
    }


    @Override
    public DataRequestResponse sendDataRequest(DataRequest dataRequest) throws Exception {
        if (dataRequest != null) {
            ObjectMapper mapper = new ObjectMapper();
            // Keys are matched ignoring case; any other key, or a save with a null body, falls
            // through to return null.
            if (dataRequest.getKey().equalsIgnoreCase("save")) {
                DataRequestResponse response = new DataRequestResponse();
                Object membersDetailesObj = dataRequest.getBody();
                if (membersDetailesObj != null) {
                    // The body must be a JSONObject whose dataMembersId entry is the complete new
                    // member list, not only the additions.
                    JSONObject membersDetailsJson = (JSONObject) membersDetailesObj;
                    List<WebhookDataMember> webhookDataMembers = new ObjectMapper().convertValue(membersDetailsJson.get("dataMembersId"), new TypeReference<List<WebhookDataMember>>() {
                    });
                    List<WebhookDataMember> preSavedWebhookDataMember = loadSavedMembers();
                    boolean result = true;
                    boolean nothingChanged = true;
                    ZalmeRioHttpMessageProperties zalmeRioHttpMessageProperties = new ZalmeRioHttpMessageProperties();
                    JSONObject confJsonObj = loadJsonKeysConfiguration();
                    zalmeRioHttpMessageProperties.setCallType(CallType.POST);

                    if (webhookDataMembers != null) {
                        for (WebhookDataMember memberDetails : webhookDataMembers) {
                            // Members already saved, judged by List.contains and so by
                            // WebhookDataMember equality, get no new subscribe message.
                            if (preSavedWebhookDataMember != null && preSavedWebhookDataMember.contains(memberDetails)) {
                                continue;
                            }
                            nothingChanged = false;
                            zalmeRioHttpMessageProperties.setBaseUrl(baseUrl + (memberDetails.getWebhook() == null ? "" : memberDetails.getWebhook()));
                            // Subscribe messages always use POST, whatever callType the
                            // configuration sets, and each new member's data is added to the
                            // shared subscribeMessage before it is sent.
                            WebhookUtils.addAfterMergeData(subscribeMessage, confJsonObj, memberDetails);
                            zalmeRioHttpMessageProperties.setMessageBody(subscribeMessage);
                            try {
                                ZalmeRioHttpResponse zalmeRioHttpResponse = send(zalmeRioHttpMessageProperties);
                                // The &= keeps result false once any new member answers outside
                                // 2xx.
                                result &= ((zalmeRioHttpResponse.getStatusCode() >= 200) && (zalmeRioHttpResponse.getStatusCode() < 300));
                            } catch (Exception e) {
                                result = false;
                                log.error("Could not send a subscribe message to " + memberDetails.getId(), e);
                            }
                        }
                        // If any subscribe failed, the member file is left unchanged and the
                        // caller gets an error message instead.
                        if(!result && !nothingChanged) {
                        	response.setStatus(false);
                        	response.setErrorMessage("One or more of the given webhooks is not available");
                        	return response; 
                        }
                        
                        BufferedWriter bufferedWriter = null;
                        try {
                            File dataFile = new File(cachePath + MEMBERS_DATA_FILE_NAME);
                            if (!dataFile.exists()) {
                                // Creates the cache directory only when the file does not exist
                                // yet.
                                dataFile.getParentFile().mkdirs();
                            }
                            // The whole list overwrites the file, so members left out of the
                            // request are gone from later loads.
                            String jsonResult = mapper.writeValueAsString(webhookDataMembers);
                            FileWriter fileWriter = new FileWriter(dataFile);
                            bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.write(jsonResult);
                            bufferedWriter.close();
                        } catch (Exception e) {
                            log.error("Slack plugin could not save data into file", e);
                            // Rethrown after logging so the caller sees the write failure instead
                            // of a success status.
                            throw e;
                        } finally {
                            if (bufferedWriter != null) {
                                // Closes the writer when the write fails; after the close above, a
                                // second close is a no-op for BufferedWriter.
                                bufferedWriter.close();
                            }
                        }
                    }
                    // Also reached when dataMembersId is absent, in which case nothing is sent or
                    // written.
                    response.setStatus(true);
                    response.setContainBody(false);
                    return response;
                }
            } else if (dataRequest.getKey().equalsIgnoreCase("load")) {
                try {
                    // load returns the raw JSON array from the member file as the response body,
                    // without mapping it to WebhookDataMember.
                    File file = new File(cachePath + MEMBERS_DATA_FILE_NAME);
                    DataRequestResponse response = new DataRequestResponse();
                    if (file.exists()) {
                        try (FileReader fileReader = new FileReader(file)) {
                            JSONArray slackMembersJsonArr = (JSONArray) new JSONParser().parse(fileReader);
                            response.setContainBody(true);
                            response.setStatus(true);
                            response.setResult(slackMembersJsonArr);
                        }
                    } else {
                        // A missing file is reported as status false rather than as an exception.
                        response.setStatus(false);
                    }
                    return response;
                } catch (ParseException e) {
                    log.error("Could not load Plugin members", e);
                    throw e;
                } catch (FileNotFoundException e) {
                    log.error("Could not load Plugin members", e);
                    throw e;
                } catch (IOException e) {
                    log.error("Could not load Plugin members", e);
                    throw e;
                }
            }
        }
        // Reached for a null request, an unknown key, or a save whose body is null.
        return null;
    }

    /**
     * Returns null when the member file is missing or cannot be read or parsed; every caller
     * treats null as no saved members.
     */
    private List<WebhookDataMember> loadSavedMembers() {
        File json = new File(cachePath + MEMBERS_DATA_FILE_NAME);
        if (json.exists()) {
            try (FileReader reader = new FileReader(json)) {
                JSONArray membersJsonArr = (JSONArray) new JSONParser().parse(reader);
                return new ObjectMapper().convertValue(membersJsonArr, new TypeReference<List<WebhookDataMember>>() {
                });
            } catch (IOException | ParseException e) {
                log.error("Could not load plugin members", e);
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty object, when the keys file is absent or any error occurs while
     * reading it.
     */
    private JSONObject loadJsonKeysConfiguration() {
        File keysConfFile = new File(defaultConfPath + KEYS_CONFIGURATION_FILE_NAME);
        JSONObject result = null;
        if (keysConfFile.exists()) {
            try (FileReader reader = new FileReader(keysConfFile)) {
                result = (JSONObject) new JSONParser().parse(reader);
            } catch (Throwable e) {
                log.error("Error trying to parse plugin keys configuration file", e);
            }
        }
        return result;
    }

    /**
     * Returns null when no template exists for this module type or it cannot be parsed, and that
     * null is passed to WebhookUtils.merge.
     */
    private JSONObject loadTemplateMessageJson(ZalmeRioModuleType moduleType) {
        File templateMsgFile = new File(defaultConfPath + TEMPLATE_JSON_FILE_PREFIX + moduleType.toString().toLowerCase() + ".json");
        JSONObject result = null;
        if (templateMsgFile.exists()) {
            try (FileReader reader = new FileReader(templateMsgFile)) {
                result = (JSONObject) new JSONParser().parse(reader);
            } catch (Throwable e) {
                log.error("Error trying to parse template message plugin file", e);
            }
        }
        return result;
    }
}
