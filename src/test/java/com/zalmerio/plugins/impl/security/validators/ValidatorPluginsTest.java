/*
 * Tests two security validator plugins that the plugin host creates. The API key validator stores
 * keys through a save data request and checks a request's Authorization header against them. The
 * REST validator sends login, callback and logout to a loopback service and maps the service's
 * answers onto validation responses. Every check goes through request(), which builds a proxy
 * servlet request and hands it to the validator through a callback handler.
 */
package com.zalmerio.plugins.impl.security.validators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.DataRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationRequest;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidationResponse;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidator;
import com.zalmerio.plugins.common.interfaces.security.interfaces.XPLGValidatorState;
import com.zalmerio.plugins.impl.LoopbackServer;
import com.zalmerio.plugins.impl.LoopbackServer.Reply;
import com.zalmerio.plugins.impl.PluginHost;
import jakarta.servlet.http.HttpServletRequest;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import zalmerio.eye.jaas.callback.LoginInfoRequest;
import zalmerio.eye.jaas.callback.RequestCallback;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** the apikey and restValidator security plugins, created by the host. */
class ValidatorPluginsTest {

    @Test
    void theAuthorizationHeaderIsCheckedAgainstTheSavedApiKeys() throws Exception {
        // Created with an empty configuration; the keys come from the save request below.
        XPLGValidator validator = (XPLGValidator) PluginHost.create("apikey", "{}");
        assertTrue(validator.isConnected());
        // Saves two keys, one valid and one marked invalid; load then returns both of them.
        validator.sendDataRequest(new DataRequest("save", new JSONParser().parse("{\"dataMembersId\":["
                + "{\"apiKey\":\"k-1\",\"name\":\"ci\",\"valid\":true},{\"apiKey\":\"k-2\",\"name\":\"old\",\"valid\":false}]}")));
        assertEquals(2, ((List<?>) validator.sendDataRequest(new DataRequest("load", null)).getResult()).size());

        XPLGValidationResponse valid = validator.validate(request(Map.of("Authorization", "k-1"), null));
        assertEquals(XPLGValidatorState.VALID, valid.getState());
        // The principal name is "token_" followed by the saved key's name, e.g. ci gives token_ci.
        assertEquals("token_ci", valid.getPrincipal().getName());
        // A saved key that is marked invalid gives NOT_VALID, while a request with no
        // Authorization header gives NONE rather than NOT_VALID.
        assertEquals(XPLGValidatorState.NOT_VALID, validator.validate(request(Map.of("Authorization", "k-2"), null)).getState());
        assertEquals(XPLGValidatorState.NONE, validator.validate(request(Map.of(), null)).getState());
    }

    @Test
    void anUnknownApiKeyIsRefused() throws Exception {
        XPLGValidator validator = (XPLGValidator) PluginHost.create("apikey", "{}");
        // A key that was never saved is refused, and the response still carries a principal, under
        // a fixed placeholder name.
        XPLGValidationResponse refused = validator.validate(request(Map.of("Authorization", "guess"), null));
        assertEquals(XPLGValidatorState.NOT_VALID, refused.getState());
        assertEquals("UNKONOWN", refused.getPrincipal().getName());
    }

    @Test
    void loginIsDelegatedToTheServiceAndItsAnswerMapped() throws Exception {
        // The login path gets a user and response parameters; every other path gets an empty body.
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(200, c.path().equals("/auth/login")
                ? "{\"loginDetails\":{\"user\":{\"name\":\"alice\"},\"responseParameters\":{\"role\":\"admin\"}}}" : ""))) {
            XPLGValidator validator = (XPLGValidator) PluginHost.create("restValidator", restConfiguration(server.url()));

            XPLGValidationResponse login = validator.login(request(Map.of("X-User", "alice"), null));
            assertEquals(XPLGValidatorState.VALID, login.getState());
            assertEquals("alice", login.getUserInfo().getName());
            assertEquals(Map.of("role", "admin"), login.getUserResponseParameters());
            // The login body carries the form data under accountFormData and a description of the
            // request: its headers, a requestBaseUrl that is the request URL without its path, and
            // the request URI.
            JsonNode sent = new ObjectMapper().readTree(server.calls("/auth/login").get(0).body());
            assertEquals("corp", sent.at("/accountFormData/realm").asText());
            assertEquals("alice", sent.at("/request/headers/X-User").asText());
            assertEquals("http://zalmerio.local:30303", sent.at("/request/headers/requestBaseUrl").asText());
            assertEquals("/logeye/login", sent.at("/request/url").asText());

            assertEquals(XPLGValidatorState.NONE, validator.validate(request(Map.of(), null)).getState());
            // Given a LoginInfoRequest that holds the earlier login, validate returns that very
            // response object; without login info it gives NONE.
            assertSame(login, validator.validate(request(Map.of(), new LoginInfoRequest(true, login))));
            assertEquals(XPLGValidatorState.VALID, validator.callback(request(Map.of(), null)).getState());
            assertEquals(XPLGValidatorState.VALID, validator.logout(request(Map.of(), null)).getState());
            // The server saw only these three paths, in this order, so neither validate call
            // reached the validation action.
            assertEquals(List.of("/auth/login", "/auth/callback", "/auth/logout"), server.calls.stream().map(LoopbackServer.Call::path).toList());
        }
    }

    @Test
    void aLoginTheServiceRefusesIsNotValid() throws Exception {
        // Every path answers 401.
        try (LoopbackServer server = new LoopbackServer(c -> new Reply(401, "{\"error\":\"unknown user\"}"))) {
            XPLGValidator validator = (XPLGValidator) PluginHost.create("restValidator", restConfiguration(server.url()));
            XPLGValidationResponse login = validator.login(request(Map.of("X-User", "mallory"), null));
            assertEquals(XPLGValidatorState.NOT_VALID, login.getState());
            assertNull(login.getUserInfo());
        }
    }

    private static String restConfiguration(String url) {
        // restBase ends in /auth/, so the action url login is called as /auth/login.
        return ("{'settings':{'restBase':'" + url + "/auth/'},'formData':{'realm':'corp'},'actionsSettings':{"
                + "'login':{'url':'login','body':{'accountFormData':{}}},'validation':{'url':'validate','body':{}},"
                + "'callback':{'url':'callback'},'logout':{'url':'logout'}}}").replace('\'', '"');
    }

    /** The request the host's callback handler gives the validator. */
    private static XPLGValidationRequest request(Map<String, String> headers, LoginInfoRequest loginInfo) {
        Map<String, String> params = Map.of("lang", "en");
        // A dynamic proxy answers only the servlet methods listed below and returns null for every
        // other one; a missing header name also gives null.
        HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getHeader" -> headers.get(args[0]);
                    case "getHeaderNames" -> Collections.enumeration(headers.keySet());
                    case "getParameter" -> params.get(args[0]);
                    case "getParameterNames" -> Collections.enumeration(params.keySet());
                    case "getRequestURI" -> "/logeye/login";
                    case "getRequestURL" -> new StringBuffer("http://zalmerio.local:30303/logeye/login");
                    default -> null;
                });
        XPLGValidationRequest request = new XPLGValidationRequest();
        // The validator obtains the request by calling this handler, which fills the first
        // callback, cast to RequestCallback, with the proxy and the login info.
        request.setCallbackHandler(callbacks -> {
            RequestCallback callback = (RequestCallback) callbacks[0];
            callback.setRequest(http);
            callback.setLoginInfo(loginInfo);
        });
        return request;
    }
}
