/*
 * Holds the access key and secret key of an external account of type "s3", read from the account's
 * JSON configuration, and compares two such accounts by those two keys alone; the constructor sets
 * that type, which S3AccountFilter matches on.
 */
package com.zalmerio.data.sources.impl.s3;

import java.io.Serializable;
import java.util.Objects;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.ext.ExternalAccount;

public class S3Account extends ExternalAccount implements Serializable {
	private static final long serialVersionUID = -1847352017593006594L;
	static Logger log = Logger.getLogger(S3Account.class);
	
	public final String ACCESS_KEY_JSON_KEY = "accessKey";
	public final String SECRET_KEY_JSON_KEY = "secretKey";
	/** An S3 server of the account's own (path-style access), in place of AWS */
	public static final String ENDPOINT_JSON_KEY = "endpoint";
	public static final String TYPE_S3 = "s3";

	protected String accessKey = null;
	protected String secretKey = null;

	public S3Account() {
		super();
		setExternalAccountType(TYPE_S3);
	}
	
	/**
	 * Fills both keys from the configuration held by the superclass; an absent entry leaves the
	 * field null.
	 */
	protected void init() {
		accessKey = getJsonConfigurationValue(configuration, ACCESS_KEY_JSON_KEY, null);
		secretKey = getJsonConfigurationValue(configuration, SECRET_KEY_JSON_KEY, null);
	}

	public String getTypeForDisplay() {
		return "AWS S3 Bucket";
	}
	
	public boolean isVerifiable() {
		return true;
	}
	
	/**
	 * Another S3Account is compared only by its keys; any other account falls back to the
	 * superclass comparison.
	 */
	@Override
	public boolean hasSameSettings(Account acc) {
		if (acc instanceof S3Account) {
			return hasSameConnectionSettings((S3Account)acc);
		}
		return super.hasSameSettings(acc);
	}
	
	/**
	 * A null argument yields true, and Objects.equals counts two null keys as equal, so two
	 * accounts with no keys configured match.
	 */
	public boolean hasSameConnectionSettings(S3Account acc) {
		boolean result = true;
		if (acc != null) {
			result = Objects.equals(getAccessKey(), acc.getAccessKey()) && Objects.equals(getSecretKey(), acc.getSecretKey());
		}
		return result;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
