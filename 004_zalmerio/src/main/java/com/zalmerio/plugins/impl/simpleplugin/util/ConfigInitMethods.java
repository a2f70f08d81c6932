/*
 * Helpers that obtain or build credentials for outgoing HTTP calls: OAuth2 access tokens fetched
 * through the data source, a request-signing Authorization header, a self-made HS256 JWT, an
 * RS512-signed JWT assertion, and a start-auditing POST. Every method reads its settings by key
 * from ds.getConfigFormatsMapper() on each call and keeps no state of its own. The only shared
 * field is the static Jackson mapper used to parse token responses. Token loaders hand the request
 * to the data source's sendHttp or sendHttpWithoutLock, and most of them log failures and return
 * null instead of throwing.
 */
package com.zalmerio.plugins.impl.simpleplugin.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.services.http.BodyContentType;
import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.impl.simpleplugin.SimplePluginDataSource;
import com.zalmerio.plugins.impl.simpleplugin.pojo.config.SimplePluginConfigObject;

import jakarta.xml.bind.DatatypeConverter;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Static-only utility; callers pass the data source, which supplies both the configuration map and
 * the HTTP transport, logger and error handling.
 */
public class ConfigInitMethods {

    /**
     * Wire-level parameter names and grant-type values. PASSWORD serves both as the grant-type
     * value matched in createContentToLoadOAuthToken and as the form field that carries the
     * password.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String JWT = "jwt";
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    public static final String GRANT_TYPE = "grant_type";
    public static final String SECRET_KEY = "secretKey";
    public static final String ACCESS_KEY = "accessKey";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CODE = "code";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String AUTHORIZATION = "Authorization";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String SCOPE = "scope";
    public static final String RESOURCE = "resource";
    public static final String UTF_8 = "UTF-8";

    /**
     * Shared by all token parsers. findAndRegisterModules adds any Jackson modules found on the
     * classpath, so parsing behaviour depends on the deployed jars.
     */
    protected static ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    /**
     * Returns today's UTC date as eight digits (year, month, day) via BASIC_ISO_DATE; using UTC
     * keeps the day from shifting with the host time zone near midnight, and the signer below uses
     * it for both the credential scope and the key derivation.
     */
    public static String getDate(){
        LocalDate now = LocalDate.from(ZonedDateTime.ofInstant(Instant.now(),ZoneOffset.UTC));
        String date = now.format(DateTimeFormatter.BASIC_ISO_DATE);
        return date;
    }

    /**
     * The pattern comes from the formatForNowFunc key; if that key is absent,
     * DateTimeFormatter.ofPattern(null) throws NullPointerException. The time is always rendered
     * in UTC.
     */
    public static String getNowInstantInFormat(SimplePluginDataSource ds){
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();
        String nowFormat = configFormatsMapper.get("formatForNowFunc");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(nowFormat);
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZoneOffset.UTC);
        String res = now.format(formatter);
        return res;
    }

    /**
     * Form parameters for exchanging an authorization code; the HashMap gives no ordering
     * guarantee for the three entries.
     */
    public static Map<String, String> oAuth2CreateParamsForToken(String code, String redirectUri){
        Map<String, String> params = new HashMap<>();
        params.put(GRANT_TYPE, AUTHORIZATION_CODE);
        params.put(CODE, code);
        params.put(REDIRECT_URI, redirectUri);
        return params;
    }

    /**
     * Despite the name, oAuth2TwoStepAuthLoadToken passes this map as request parameters, not
     * headers.
     */
    public static Map<String ,String> oAuth2CreateHeadersForInitialAuth(String clientId, String redirectUri,
                                                                        String responseType){

        Map<String, String> headers = new HashMap<>();
        headers.put(CLIENT_ID, clientId);
        headers.put(REDIRECT_URI, redirectUri);
        headers.put(RESPONSE_TYPE, responseType);
        return headers;
    }

    public static Map<String, String> oAuth2GetHeadersForToken(String authHeader){
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION, authHeader);
        return headers;
    }


    /**
     * Sets no base URL itself, only params and an Authorization header taken verbatim from the
     * authHeader key. Transport and parse exceptions propagate to the caller; if the response
     * lacks access_token, get returns null and asText throws NullPointerException.
     */
    public static String oAuth2LoadTokenByCode(String code, String redirectUri, SimplePluginDataSource ds) throws Exception {
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();
        ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();
        messageProperties.setParams(oAuth2CreateParamsForToken(code,redirectUri));
        messageProperties.setHeaderProperties(oAuth2GetHeadersForToken(configFormatsMapper.get("authHeader")));
        messageProperties.setCallType(CallType.POST);
        ZalmeRioHttpResponse res = ds.sendHttpWithoutLock(messageProperties);
        JsonNode authResponse = mapper.readValue(res.getContent(), JsonNode.class);
        return authResponse.get(ACCESS_TOKEN).asText();
    }

    /**
     * Issues a GET to authUrl with client_id, redirect_uri and response_type as parameters; any
     * Throwable from the call is logged rather than rethrown.
     */
    public static String oAuth2TwoStepAuthLoadToken(SimplePluginDataSource ds){

        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();

        String authUrl = configFormatsMapper.get("authUrl");
        ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();
        messageProperties.setBaseUrl(authUrl);

        String clientId = configFormatsMapper.get("clientId");
        String redirectUri = configFormatsMapper.get("redirect_uri");
        String responseType = configFormatsMapper.get("response_type");

        messageProperties.setParams(oAuth2CreateHeadersForInitialAuth(clientId,redirectUri,responseType));
        messageProperties.setCallType(CallType.GET);
        try {
            ds.sendHttpWithoutLock(messageProperties);
            System.out.println();
        }catch (Throwable t){
            ds.getLogger().error("Could not execute oAuth2TwoStepAuthLoadToken",t);
        }
        return null;
    }

    /**
     * grantTypeForOAuth selects which credentials go into the body. For example,
     * client_credentials yields {grant_type, client_id, client_secret}. An unrecognised value
     * leaves only grant_type, and a missing value makes the string switch throw
     * NullPointerException.
     */
    public static Map<String,String> createContentToLoadOAuthToken(Map<String, String> configFormatsMapper) {
        Map<String,String> content = new HashMap<>();
        String grantType = configFormatsMapper.get("grantTypeForOAuth");
        content.put(GRANT_TYPE, grantType);
        switch (grantType){
            case PASSWORD:{
                content.put(CLIENT_ID, configFormatsMapper.get("clientId"));
                content.put(CLIENT_SECRET,configFormatsMapper.get("clientSecret"));
                content.put(USERNAME,configFormatsMapper.get("username"));
                content.put(PASSWORD,configFormatsMapper.get("password"));
                break;
            }
            case CLIENT_CREDENTIALS:{
                content.put(CLIENT_ID, configFormatsMapper.get("clientId"));
                content.put(CLIENT_SECRET,configFormatsMapper.get("clientSecret"));
                break;
            }
            case JWT:{
                // Replaces the grant_type put above, because HashMap.put overwrites: the
                // configured value "jwt" is only a selector, and the standard JWT-bearer URN is
                // what gets sent.
                content.put(GRANT_TYPE, "urn:ietf:params:oauth:grant-type:jwt-bearer");
                content.put("assertion",configFormatsMapper.get("jwtAssertion"));
                content.put(CLIENT_ID, configFormatsMapper.get("clientId"));
                content.put(CLIENT_SECRET,configFormatsMapper.get("clientSecret"));
                break;
            }
        }

        return content;
    }


    /**
     * Returns the access_token text, or null when the request fails, the body cannot be parsed or
     * the field is missing; all exceptions are logged here, not thrown.
     */
    public static String loadToken(SimplePluginDataSource ds){
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();

        String tokenUrl = configFormatsMapper.get("tokenUrl");
        ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();
        messageProperties.setBaseUrl(tokenUrl);
        messageProperties.setCallType(CallType.POST);

        Map<String, String> content = createContentToLoadOAuthToken(configFormatsMapper);

        // scope and resource are optional and added only when configured, after the grant-specific
        // fields.
        String scopeForOauth = configFormatsMapper.get("scopeForOauth");
        if(scopeForOauth != null){
            content.put(SCOPE,scopeForOauth);
        }

        String resourceForOauth = configFormatsMapper.get("resourceForOauth");
        if(resourceForOauth != null){
            content.put(RESOURCE,resourceForOauth);
        }

        // The JWT grant sends the fields as a form-urlencoded body; every other grant sends the
        // same map as request parameters.
        String grantType = configFormatsMapper.get("grantTypeForOAuth");
        if(JWT.equals(grantType)){
            messageProperties.setBodyContentType(BodyContentType.X_WWW_FORM_URL_ENCODED);
            messageProperties.setMessageBody(content);
        }else {
            messageProperties.setParams(content);
        }

        JsonNode authResponse = null;

        try {
            // Whether the data source serialises this call with its lock is taken from the plugin
            // config.
            ZalmeRioHttpResponse res = ds.
                    sendHttp(messageProperties, ((SimplePluginConfigObject) ds.getConfig()).isShouldUseLock());
            // Only exactly 200 counts as success here. After handleErrors the body is still parsed
            // unless handleErrors throws, in which case the catch logs and the method returns
            // null.
            if(res.getStatusCode() != 200){
                ds.handleErrors(res,tokenUrl,0);
            }
            authResponse = mapper.readValue(res.getContent(), JsonNode.class);
        }catch (Exception e){
            ds.getLogger().error("Error occurred loading token", e);
        }
        if(authResponse == null){
            return null;
        }
        JsonNode accessTokenNode = authResponse.get(ACCESS_TOKEN);
        if(accessTokenNode == null){
            return null;
        }
        String accessToken = accessTokenNode.asText();
        return accessToken;
    }



    /**
     * Builds a signature-version-4 style Authorization header from configured canonicalRequest,
     * X-Amz-Date, selectedRegion, service, signedHeaders, accessKey and secretKey. It throws
     * RuntimeException up front when either key is missing.
     */
    public static String buildHmacSha256SignedAuthHeader(SimplePluginDataSource ds) {
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();
        String canonical_request = configFormatsMapper.get("canonicalRequest");

        if (configFormatsMapper.get("accessKey") == null || configFormatsMapper.get("secretKey") == null) {
            throw new RuntimeException(" SECRET KEY OR ACCESS KEY ARE MISSING ");
        }


        // Create a date for headers and the credential string
        String amz_date = configFormatsMapper.get("X-Amz-Date");

        String date_stamp = getDate();
        String algorithm = "AWS4-HMAC-SHA256";
        // Credential scope is date/region/service/aws4_request, e.g. with region us-east-1 and
        // service s3 it ends in /us-east-1/s3/aws4_request. The date part comes from the clock,
        // while amz_date comes from configuration.
        String credential_scope = date_stamp + "/" + configFormatsMapper.get("selectedRegion") + "/" +
                configFormatsMapper.get("service") + "/" + "aws4_request";

        // String to sign is four newline-separated lines: algorithm, configured timestamp,
        // credential scope, and Encoder.generateHex applied to the canonical request.
        String string_to_sign =
                algorithm + "\n" + amz_date + "\n" + credential_scope + "\n" +
                        Encoder.generateHex(canonical_request);

        // Same region and service values as the scope, so the derived key and the scope describe
        // one date/region/service.
        byte[] signing_key = getAws4SignatureKey(configFormatsMapper.get("secretKey"), date_stamp, configFormatsMapper.get("selectedRegion"),
                configFormatsMapper.get("service"));

        byte[] signature = Encoder.HmacSHA256(string_to_sign, signing_key);

        // printHexBinary yields upper-case hex; it is lowered because the signature is emitted in
        // lower-case form.
        String signatureStr =  DatatypeConverter.printHexBinary(signature).toLowerCase();

        // Build the Authorization header value from the signature information.

        String authorization_header =
                algorithm + " Credential=" + configFormatsMapper.get(ACCESS_KEY) + "/" + credential_scope + ", SignedHeaders=" + configFormatsMapper.get("signedHeaders") + ", Signature=" + signatureStr;

        // Result reads: AWS4-HMAC-SHA256 Credential=<accessKey>/<scope>,
        // SignedHeaders=<signedHeaders>, Signature=<hex>.
        return authorization_header;
    }

    /**
     * Derives the signing key by chaining HMAC-SHA256: secret prefixed with AWS4 keys the date,
     * that result keys the region, then the service, then the literal aws4_request. UTF-8 is a
     * standard Java charset, so the null return after the catch is not expected in practice.
     */
    public static byte[] getAws4SignatureKey( String key, String dateStamp, String regionName, String serviceName){
        byte[] kSecret;
        try {
            kSecret = ("AWS4" + key).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        byte[] kDate = Encoder.HmacSHA256(dateStamp, kSecret);
        byte[] kRegion = Encoder.HmacSHA256(regionName, kDate);
        byte[] kService = Encoder.HmacSHA256(serviceName, kRegion);
        byte[] kSigning = Encoder.HmacSHA256("aws4_request", kService);
        return kSigning;
    }


    /**
     * Hand-assembles an HS256 JWT: fixed header, payload with iss set to clientId and exp, then
     * signature over header.payload keyed by clientSecret. Any signing exception, such as a null
     * secret, becomes a RuntimeException with a fixed message.
     */
    public static String generateJWTToken(SimplePluginDataSource ds) throws RuntimeException{
        String token = null;

        Map<String, String> cfm = ds.getConfigFormatsMapper();

        String secretKey = cfm.get("clientSecret");
        String clientId = cfm.get("clientId");

        final String header = "{\"typ\":\"JWT\",\"alg\":\"HS256\"}";
        String base64UrlHeader = Base64.getUrlEncoder().withoutPadding().
                encodeToString(header.getBytes());

        // exp is in epoch seconds, e.g. 1,000,000 ms now gives 1000 + 6000 = 7000, i.e. 100
        // minutes ahead.
        long timeSecs = (System.currentTimeMillis() / 1000) + 6000; // add 100 minutes
        final String payload = "{\"iss\":\"" + clientId + "\",\"exp\":" + timeSecs + "}";
        String base64UrlPayload = Base64.getUrlEncoder().withoutPadding().
                encodeToString(payload.getBytes());
        try {
            // HMAC SHA256 Encoding
            String base64UrlSignature = hmacEncode(base64UrlHeader + "." + base64UrlPayload, secretKey);
            token = base64UrlHeader + "." + base64UrlPayload + "." + base64UrlSignature;
        } catch (Exception e) {
            throw new RuntimeException("Unable to generate a JWT token.");
        }
        return token;
    }

    /**
     * Returns the HMAC-SHA256 of data as unpadded base64url, the form JWS segments use. Key and
     * data bytes use the platform default charset; a null key throws NullPointerException, and an
     * empty key makes SecretKeySpec throw IllegalArgumentException.
     */
    private static String hmacEncode(String data, String key) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        return Base64.getUrlEncoder().withoutPadding().
                encodeToString(sha256_HMAC.doFinal(data.getBytes()));
    }
    /**
     * The URL is the fixed management API base plus tenantId plus startAuditingUrl, joined with no
     * separator, so startAuditingUrl must supply its own leading slash. Headers come from
     * ds.createMapToRetrieveEvents applied to the config's header format map; failures are only
     * logged.
     */
    public static void sendStartAzureService(SimplePluginDataSource ds){
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();
        String baseUrl = "https://manage.office.com/api/v1.0/" ;

        String tenantId = configFormatsMapper.get("tenantId");
        baseUrl = baseUrl + tenantId;
        String startAuditUrl = configFormatsMapper.get("startAuditingUrl");
        baseUrl = baseUrl + startAuditUrl;
        ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();
        // 60000 ms is one minute.
        messageProperties.setReadTimeout(60000); // fail to start if not started in a minute.
        messageProperties.setBaseUrl(baseUrl);
        messageProperties.setHeaderProperties(ds.createMapToRetrieveEvents(
                ((SimplePluginConfigObject) ds.getConfig()).getHeadersFormatMap()));
        messageProperties.setCallType(CallType.POST);
        try {
            ds.sendHttpWithoutLock(messageProperties);
        }catch (Throwable t){
            ds.getLogger().error("Could not send start to Azure service",t);
        }
    }


    /**
     * Requests a token from tokenUrl with a hand-encoded form body instead of params, and returns
     * the access_token string or null on any Throwable.
     */
    public static String getAccessTokenOauthAzure(SimplePluginDataSource ds) {

        JSONObject jsonResponse = null;
        Map<String, String> configFormatsMapper = ds.getConfigFormatsMapper();
        SimplePluginConfigObject config = (SimplePluginConfigObject)ds.getConfig();
        String clientId = configFormatsMapper.get("clientId");

        try {
            ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();

            messageProperties.setBaseUrl(configFormatsMapper.get("tokenUrl"));
            String clientSecret = configFormatsMapper.get("clientSecret");
            String grantTypeForOAuth = configFormatsMapper.get("grantTypeForOAuth");
            String scope = configFormatsMapper.get("scope");
            String resource = configFormatsMapper.get("resource");

            // LinkedHashMap keeps insertion order, so the body always reads client_id,
            // client_secret, grant_type, then scope and resource when present.
            Map<String, String> params = new LinkedHashMap<>();
            params.put(CLIENT_ID, clientId);
            params.put(CLIENT_SECRET, clientSecret);
            params.put(GRANT_TYPE,grantTypeForOAuth);

            if(scope!=null) {
                params.put(SCOPE, scope);
            }
            if(resource!=null) {
                params.put(RESOURCE, resource);
            }

            // Each pair is URL-encoded, e.g. scope "a b" becomes scope=a+b, and a null value
            // becomes the text "null" through String.valueOf. A pair whose encoding throws becomes
            // an empty string but is still joined with &.
            String postData = params.entrySet().stream()
                    .map(entry -> {
                        String res = "";

                        try {
                            res =  URLEncoder.encode(entry.getKey(),"UTF-8") + '=' + URLEncoder.encode(String.valueOf(entry.getValue()),"UTF-8");
                        } catch (Exception e){

                        }
                        return res;

                    })
                    .collect(Collectors.joining("&"));


            // Content-Length is set from this byte count, not the character count, which matters
            // when values contain non-ASCII characters.
            byte[] postDataBytes = postData.getBytes(UTF_8);

            messageProperties.setMessageBody(postDataBytes);
            messageProperties.setBodyContentType(BodyContentType.BYTE_ARRAY);

            // Negative configured timeouts leave the transport's default in place; zero is passed
            // through.
            int readTimeout = config.getReadTimeout();
            if (readTimeout >= 0) {
                messageProperties.setReadTimeout(readTimeout);
            }

            int connectTimeout = config.getConnectTimeout();
            if(connectTimeout >= 0) {
                messageProperties.setConnectTimeout(connectTimeout);
            }

            messageProperties.setCallType(CallType.POST);
            messageProperties.setSkipConnect(true);

            HashMap<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Content-Length", String.valueOf(postDataBytes.length));
            headers.put("Accept", "*/*");
            messageProperties.setHeaderProperties(headers);


            ZalmeRioHttpResponse zalmeRioHttpResponse = ds.sendHttp(messageProperties, config.isShouldUseLock());
            int statusCode = zalmeRioHttpResponse.getStatusCode();
            // Any 2xx is accepted here, unlike loadToken, which requires exactly 200.
            if (statusCode < 200 || statusCode >= 300) {
                ds.handleErrors(zalmeRioHttpResponse, messageProperties.getBaseUrl(), 0);
            }

            String content = zalmeRioHttpResponse.getContent();
            // If the body is not a JSON object, or access_token is not a string, the casts throw
            // ClassCastException, which the catch turns into a logged null.
            jsonResponse = (JSONObject) new JSONParser().parse(content);

            return (String) jsonResponse.get(ACCESS_TOKEN);

        } catch (Throwable t) {
            // Catches Throwable, including Errors, and logs clientId and tenantId to identify
            // which configuration failed.
            ds.getLogger().error("Failed to get access token for client id " + clientId + " , with tenant id " + configFormatsMapper.get("tenantId"), t);

            return null;
        }
    }

    /**
     * Signs an RS512 JWT assertion with a passphrase-encrypted PKCS#8 private key read from
     * configuration; it returns the compact serialization, the sentinel bad_assertion, or null.
     */
    public static String getJWTAssertion(SimplePluginDataSource ds)  {
        try {
            // Read the app settings from the configuration
            Map<String, String> cfm = ds.getConfigFormatsMapper();

            String clientID = cfm.get("clientId");
            String clientSecret = cfm.get("clientSecret");
            String publicKeyID = cfm.get("publicKeyID");
            // The regex matches a literal backslash followed by n, turning escaped line breaks
            // into real newlines so a PEM stored on one line can be parsed.
            String privateKey = cfm.get("privateKey").replaceAll("\\\\n", "\n");
            String passphrase = cfm.get("passphrase");
            String enterpriseID = cfm.get("enterpriseID");
            String authenticationUrl = cfm.get("authenticationUrl");

            // Registers BouncyCastle because the decryptor below asks for provider BC; addProvider
            // returns -1 and changes nothing when the provider is already installed, so repeated
            // calls are harmless.
            Security.addProvider(new BouncyCastleProvider());

            PEMParser pemParser = new PEMParser(new StringReader(privateKey));
            Object keyPair = pemParser.readObject();
            pemParser.close();

            char[] passphraseAsCharArray = passphrase.toCharArray();
            JceOpenSSLPKCS8DecryptorProviderBuilder decryptBuilder = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC");

            InputDecryptorProvider decryptProvider = decryptBuilder.build(passphraseAsCharArray);
            // Assumes the PEM holds an encrypted PKCS#8 block; any other object type makes the
            // cast fail and falls through to the catch.
            PrivateKeyInfo keyInfo = ((PKCS8EncryptedPrivateKeyInfo) keyPair).decryptPrivateKeyInfo(decryptProvider);

            PrivateKey key = new JcaPEMKeyConverter().getPrivateKey(keyInfo);

            JwtClaims claims = new JwtClaims();
            claims.setIssuer(clientID);
            claims.setAudience(authenticationUrl);
            claims.setSubject(enterpriseID);
            claims.setClaim("box_sub_type", "enterprise");

            // jti is 64 random bytes, and the expiry is 0.75 minutes, i.e. 45 seconds after
            // creation.
            claims.setGeneratedJwtId(64);
            claims.setExpirationTimeMinutesInTheFuture(0.75f);

            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(claims.toJson());
            jws.setKey(key);
            // kid tells the verifier which registered public key matches the signing key.
            jws.setAlgorithmHeaderValue("RS512");
            jws.setHeader("typ", "JWT");
            jws.setHeader("kid", publicKeyID);

            String assertion = jws.getCompactSerialization();

            return assertion;
        } catch(Exception e){
            // An exception whose message contains Error finalising cipher yields the sentinel
            // string bad_assertion; every other failure yields null, so callers can tell the two
            // apart.
            if(e.getMessage().contains("Error finalising cipher")) {
                return "bad_assertion";
            } else {
                return null;
            }
        }
    }

}
