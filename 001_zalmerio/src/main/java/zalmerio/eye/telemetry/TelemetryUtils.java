/*
 * Resolves the telemetry listener URL from an HTTP listener account and starts telemetry when it
 * is enabled. getTelemetryListenerUrl finds the account by configured id, or failing that by
 * configured name. It builds the URL from a base URL and the account token and caches the result
 * in a static field. initTelemetry starts a TelemetryLogForwarder for the OTLP JSON logging
 * exporters and then obtains the OpenTelemetryProvider instance, but only once and only when the
 * telemetry flag is on.
 */
package zalmerio.eye.telemetry;

import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;

@Log4j
public class TelemetryUtils {

	/**
	 * These settings are read once, when the class loads, so later property changes are not seen.
	 */
	public static final String LISTENER_ACCOUNT_ID = Configuration.getInstance().getPropertiesManager()
			.getProperty("telemetry.accountId", "open-telemetry-listener");
	protected static boolean TELEMETRY_ENABLED = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("telemetry.enabled", false);
	public static final String TELEMETRY_LISTENER_URL = "telemetryListenerUrl";

	private static String listenerUrl = null;

	/**
	 * A found URL is cached and reused. When no account is found, empty is returned and nothing is
	 * cached, so the next call retries the lookup.
	 */
	public static Optional<String> getTelemetryListenerUrl() {
		if (listenerUrl == null) {
			HttpListenerAccount listenerAccount = (HttpListenerAccount) AddressBook.getInstance()
					.getSystemAccount(LISTENER_ACCOUNT_ID);
			if (listenerAccount == null) {
				String accountName = Configuration.getInstance().getPropertiesManager()
						.getProperty("telemetry.accountName", "OpenTelemetry Listener");
				if (StringUtil.isNotEmpty(accountName)) {
					listenerAccount = (HttpListenerAccount) AddressBook.getInstance().getAccountByName(accountName);
				}
			}
			if (listenerAccount == null) {
				return Optional.empty();
			}
			String token = listenerAccount.getToken();
			String baseUrl = WebUtil.createDefaultBaseURL();
			String telemetryUrl = Configuration.getInstance().getPropertiesManager()
					.getProperty("telemetry.baseurl", "");
			// A non-empty telemetry.baseurl replaces the default web base URL.
			if (StringUtil.isNotEmpty(telemetryUrl)) {
				baseUrl = telemetryUrl;
			}
			listenerUrl = String.format(TelemetryLogForwarder.URL_PATTERN, baseUrl, token);
			// The logged URL masks the token with asterisks, so the token itself never reaches the
			// log.
			log.info("Telemetry URL: " + String.format(TelemetryLogForwarder.URL_PATTERN, baseUrl, "****"));
		}
		return Optional.of(listenerUrl);
	}

	/**
	 * Does nothing if the provider is already initiated or telemetry is disabled. An invalid URL
	 * string throws before the forwarder is created. The forwarder is started before the provider
	 * instance is requested.
	 */
	public static void initTelemetry(@NonNull String listenerUrl) throws MalformedURLException {
		if (!OpenTelemetryProvider.initiated() && isTelemetryEnabled()) {
			TelemetryLogForwarder forwarder = new TelemetryLogForwarder(TelemetryLogForwarder.NAME, new URL(listenerUrl),
					new Class[] {
							OtlpJsonLoggingSpanExporter.class,
							OtlpJsonLoggingLogRecordExporter.class,
							OtlpJsonLoggingMetricExporter.class });
			forwarder.start();
			OpenTelemetryProvider.instance();
		}
	}

	public static boolean isTelemetryEnabled() {
		return TELEMETRY_ENABLED;
	}
}
