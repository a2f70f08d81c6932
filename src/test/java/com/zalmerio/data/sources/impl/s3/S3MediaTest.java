/*
 * Runs the media, account and handler code against one s3proxy server shared by the whole class,
 * backed by a jclouds transient blob store. start boots it once, waits for STARTED and seeds
 * bucket logs with a flat object, a nested folder and two daily folders dated relative to today;
 * stop shuts it down after all tests. anAdminDatedListingStopsAtTenFiles adds objects under its
 * own many/ prefix. S3Media0 tests bypass accounts and set the shared client on its s3 field.
 */
package com.zalmerio.data.sources.impl.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import zalmerio.TestRoot;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.ExternalMediaDirPaternFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

/** S3Media through an S3 account against s3proxy (in-memory store) on a loopback port. */
class S3MediaTest
{
	/**
	 * This pair is the only one the proxy accepts and the pair account() writes by default, so any
	 * other secret fails signing.
	 */
	private static final String ACCESS = "access", SECRET = "secret";
	private static S3Proxy s3Proxy;
	private static String endpoint;
	private static AmazonS3 client;

	@BeforeAll
	static void start() throws Exception
	{
		TestRoot.init();
		BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials(ACCESS, SECRET).build(BlobStoreContext.class);
		// Port 0 lets the proxy bind a free port, read back with getPort once it has started.
		s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS, SECRET).build();
		// The loop after start polls getState every 10 ms and goes on only at STARTED, so no
		// request reaches a proxy still starting.
		s3Proxy.start();
		while(!"STARTED".equals(s3Proxy.getState())) Thread.sleep(10);
		endpoint = "http://127.0.0.1:" + s3Proxy.getPort();
		// Path-style access puts the bucket name in the URL path, since the loopback address has
		// no per-bucket host names.
		client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ACCESS, SECRET)))
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).withPathStyleAccessEnabled(true).build();
		client.createBucket("logs");
		client.putObject("logs", "app/server.log", "0123456789");
		client.putObject("logs", "app/old/server.1.log", "old");
		// Daily folders sit three days and one day back. Two days back and today stay empty, which
		// the dated listings rely on.
		client.putObject("logs", "daily/" + day(-3) + "/a.log", "a");
		client.putObject("logs", "daily/" + day(-1) + "/b.log", "b");
	}

	/** The date of today plus days, as yyyy-MM-dd; at the start of that day with 0 in millis. */
	private static String day(int days)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(startOfDay(days).getTime());
	}

	private static Calendar startOfDay(int days)
	{
		Calendar calendar = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over month and year boundaries, so the offsets stay right
		// at the start of a month.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	@AfterAll
	static void stop() throws Exception
	{
		s3Proxy.stop();
	}

	/**
	 * Builds an unsaved S3Account pointed at the proxy endpoint. Only the secret varies, so
	 * callers can make accounts whose signatures fail.
	 */
	private static S3Account account(String secret)
	{
		S3Account account = new S3Account();
		account.setId("s3-1");
		account.setAccountName("logs on s3");
		JSONObject configuration = new JSONObject();
		configuration.put("accessKey", ACCESS);
		configuration.put("secretKey", secret);
		configuration.put(S3Account.ENDPOINT_JSON_KEY, endpoint);
		account.setConfiguration(configuration);
		return account;
	}

	private static S3Media connected()
	{
		S3Media media = new S3Media();
		// Fails the test with the media's last error message if connect returns false.
		assertTrue(media.connect(account(SECRET)), media.getLastErrorMessage());
		return media;
	}

	private static String read(InputStream in) throws Exception
	{
		try(in)
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void listsOpensCopiesRenamesAndDeletesObjects(@TempDir Path dir) throws Exception
	{
		S3Media media = connected();
		assertTrue(Arrays.stream(media.getList("/", 0)).anyMatch(f -> f.isDirectory() && f.getDirectory().equals("/logs")));

		Map<String, XFileInfo> app = Arrays.stream(media.getList("/logs/app", 0)).collect(Collectors.toMap(XFileInfo::getName, f -> f));
		// Names are keys within the bucket, not within the listed folder. The object under
		// app/old/ appears once, as the folder app/old/ with a trailing slash.
		assertEquals(Set.of("app/server.log", "app/old/"), app.keySet());
		assertEquals(10, app.get("app/server.log").getSize());
		assertTrue(app.get("app/server.log").getLastUpdate() > 0);
		assertTrue(app.get("app/old/").isDirectory());

		// Opening at offset 4 skips the first four bytes of the ten-byte object 0123456789.
		assertEquals("456789", read(media.open("/logs/app/server.log", 4)));
		assertTrue(media.exists("/logs/app/server.log"));
		assertFalse(media.exists("/logs/app/none.log"));
		assertEquals(10, media.getFileStatus("/logs/app/server.log").getSize());
		assertTrue(media.hasReadPermissions("/logs/app/server.log"));

		assertTrue(media.mkDirs("/logs/made/deep"));
		assertEquals(0, media.getFileType("/logs/made/deep"));
		Path local = Files.writeString(dir.resolve("up.log"), "uploaded");
		assertTrue(media.upload(local.toFile(), "/logs/made/deep/up.log"));
		// The File from createFile reports the uploaded object's size, 8 bytes for the text
		// uploaded, and that it exists.
		File s3File = media.createFile("/logs/made/deep", "up.log", null);
		assertEquals(8, s3File.length());
		assertTrue(s3File.exists());

		assertTrue(media.copyFile("/logs/made/deep/up.log", "/logs/made/copy.log"));
		assertTrue(media.renameFile("/logs/made/copy.log", "/logs/made/renamed.log"));
		assertFalse(media.exists("/logs/made/copy.log"));
		assertEquals("uploaded", read(media.open("/logs/made/renamed.log", 0)));
		assertTrue(media.deleteFile("/logs/made/renamed.log"));
		assertFalse(media.exists("/logs/made/renamed.log"));
	}

	@Test
	void anS3AccountIsVerifiedThroughItsMediaAndAWrongSecretKeyFailsWithTheMediaError() throws Exception
	{
		S3Account account = (S3Account) ExternalMediasManager.getInstance().createExternalAccountByType("s3");
		account.setConfiguration(account(SECRET).getConfiguration());
		// The account comes from ExternalMediasManager by type s3 and is verified with the same
		// configuration account() builds.
		assertTrue(account.verify(new VerifyRequest()).isSuccess());
		account.setConfiguration(account("wrong").getConfiguration());
		Exception refused = assertThrows(Exception.class, () -> account.verify(new VerifyRequest()));
		// With the wrong secret the proxy rejects the signature, and the S3 error code
		// SignatureDoesNotMatch must appear in the exception message.
		assertTrue(refused.getMessage().contains("SignatureDoesNotMatch"), refused.getMessage());
		account.setConfiguration(account(SECRET).getConfiguration());
		account.setEnabled(false); // a disabled account fails and says so (it verified as successful)
		Exception disabled = assertThrows(Exception.class, () -> account.verify(new VerifyRequest()));
		assertTrue(disabled.getMessage().contains("disabled"), disabled.getMessage());
	}

	@Test
	void theAccountsHandlerKeepsTheEndpointAndVerifiesAgainstTheAccountsOwnS3Server() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		// AccountsHandler takes the middleware pojo S3Account, a different class from the
		// S3Account of this package.
		var s3 = new zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account();
		s3.setName("handler s3 on loopback");
		s3.setAccessKey(ACCESS);
		s3.setSecretKey(SECRET);
		s3.setEndpoint(endpoint);
		// The pojo carries the proxy endpoint, so the handler verifies against this proxy, and the
		// wrong key is then rejected by it.
		assertTrue(handler.verifyAccount(null, s3, false));
		s3.setSecretKey("wrong");
		Exception refused = assertThrows(Exception.class, () -> handler.verifyAccount(null, s3, false));
		assertTrue(refused.getMessage().contains("SignatureDoesNotMatch"), refused.getMessage());

		// The saved account must still carry the endpoint; removeAccount then deletes it by its
		// id.
		var saved = (zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account) handler.saveAccount(null, s3, true);
		assertEquals(endpoint, saved.getEndpoint());
		handler.removeAccount(null, saved.getId());
	}

	@Test
	void aDatedListingStartsAtTheFirstDayWithFilesFromTheFilterDate()
	{
		// The pattern expects a yyyy-MM-dd folder under daily/ and matches *.log files in it.
		NameExpression expression = new NameExpression("/logs/daily/{date,yyyy-MM-dd}", "*.log");
		FileFilterConfiguration configuration = new FileFilterConfiguration();
		configuration.setDateFilter(new DateFilter());
		// minDate is the start of two days back, a day with no objects. a.log lies before it, so
		// the admin listing must move on to one day back and return only b.log.
		configuration.getDateFilter().setMinDate(startOfDay(-2).getTime());

		S3Media admin = connected();
		admin.setAdminMode(true);
		XFileInfo[] files = admin.getList("/logs/daily/", 0, new ExternalMediaDirPaternFilter(expression), configuration);
		assertArrayEquals(new String[]{"daily/" + day(-1) + "/b.log"}, Arrays.stream(files).map(XFileInfo::getName).toArray());

		// outside admin mode the search for the first day with files ends too (it looped on the empty day)
		S3Media media = connected();
		// Without admin mode, only termination within 10 seconds is checked, not the result.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> media.getList("/logs/daily/", 0, new ExternalMediaDirPaternFilter(expression), configuration));
	}

	@Test
	void aMissingKeyThatBeginsAnExistingKeyDoesNotExist()
	{
		S3Media0 older = new S3Media0();
		older.s3 = client;
		// app/server is a prefix of app/server.log but not an object, so it must not exist.
		// S3Media counts the folder prefix app/old as existing.
		assertFalse(older.exists("/logs/app/server"));
		assertTrue(older.exists("/logs/"));
		S3Media media = connected();
		assertFalse(media.exists("/logs/app/server"));
		assertTrue(media.exists("/logs/app/old"));
		assertTrue(media.exists("/logs/"));
	}

	@Test
	void aPlainListingAfterADatedListingStillListsTheDays()
	{
		NameExpression expression = new NameExpression("/logs/daily/{date,yyyy-MM-dd}", "*.log");
		FileFilterConfiguration configuration = new FileFilterConfiguration();
		configuration.setDateFilter(new DateFilter());
		configuration.getDateFilter().setMinDate(startOfDay(-2).getTime());
		S3Media media = connected();
		// A dated listing runs first on the same media. The plain listing after it must still
		// return both seeded day folders.
		media.getList("/logs/daily/", 0, new ExternalMediaDirPaternFilter(expression), configuration);
		XFileInfo[] days = media.getList("/logs/daily", 0);
		assertNotNull(days);
		assertEquals(Set.of("daily/" + day(-3) + "/", "daily/" + day(-1) + "/"), Arrays.stream(days).map(XFileInfo::getName).collect(Collectors.toSet()));
	}

	@Test
	void anAdminDatedListingStopsAtTenFiles()
	{
		// Twelve objects on one day, of which the admin dated listing must return exactly 10.
		for(int i = 0; i < 12; i++) client.putObject("logs", "many/" + day(-1) + "/f" + i + ".log", "f");
		NameExpression expression = new NameExpression("/logs/many/{date,yyyy-MM-dd}", "*.log");
		FileFilterConfiguration configuration = new FileFilterConfiguration();
		configuration.setDateFilter(new DateFilter());
		configuration.getDateFilter().setMinDate(startOfDay(-1).getTime());
		S3Media admin = connected();
		admin.setAdminMode(true);
		assertEquals(10, admin.getList("/logs/many/", 0, new ExternalMediaDirPaternFilter(expression), configuration).length);
	}

	@Test
	void theOlderMediaListsFoldersAsDirectories()
	{
		S3Media0 media = new S3Media0();
		media.s3 = client;
		// S3Media0 returns File objects named by their last path part and reports the folder old
		// as a directory.
		Map<String, Boolean> app = Arrays.stream(media.getFileList("/logs/app", null)).collect(Collectors.toMap(File::getName, File::isDirectory));
		assertEquals(Map.of("server.log", false, "old", true), app);
	}

	@Test
	void aListingPastTheStartReferenceWithoutConfigurationEndsEmpty()
	{
		S3Media media = connected();
		// init with a reference name that sorts after every key in app/ starts the listing past
		// them all. With no configuration, nothing is returned.
		media.init(new File("/logs/app/zzz.log"));
		assertEquals(0, media.getFileList("/logs/app/", null).length);
	}

	@Test
	void accountsWithOtherKeysAreNotTheSame()
	{
		S3Account account = account(SECRET);
		// Two accounts built alike have the same settings; a different secret key alone makes them
		// differ.
		assertTrue(account.hasSameSettings(account(SECRET)));
		assertFalse(account.hasSameSettings(account("other")));
	}
}
