/*
 * Forwards text messages to a file through a Log4j2 appender that it builds and registers at
 * runtime. The init method reads file, layout and rolling settings from a JSON request and encodes
 * them all into one appender name. It then reuses the logger already registered under that name,
 * or builds a plain, random-access or rolling appender and attaches it to that logger. Forwarding
 * looks the logger up by that name and logs each message at a fixed level. Closing removes both
 * the appender and the logger from the shared configuration, so init must run before forwarding
 * and close.
 */
package com.zalmerio.plugins.impl.forwarders.log4j2.file;

import static com.zalmerio.plugins.common.util.PluginsUtil.getConfigurationKey;
import static com.zalmerio.plugins.common.util.PluginsUtil.getJsonPrefixKey;

import com.zalmerio.plugins.common.interfaces.JsonConfHandler;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;
import com.zalmerio.plugins.impl.forwarders.log4j2.Log4j2ForwardingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusLogger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FileDataForwarder extends AbstractDataForwarder {

	/**
	 * Resolves to the enum constant's name, "ERROR", which sets the level every forwarded message
	 * is logged at.
	 */
	public static final String DEFAULT_SEVERITY_LEVEL = StandardLevel.ERROR.name();
	protected Level severityLevel;
	protected String severityName = DEFAULT_SEVERITY_LEVEL;
	protected Logger forwardingLogger;
	protected String appenderName;
	
	public FileDataForwarder() {
		// The level is fixed here from severityName, and every message later goes out at this
		// level.
		severityLevel = Log4j2ForwardingUtil.getSeverityLevel(severityName, DEFAULT_SEVERITY_LEVEL);
		// The field stays null until init finishes one of its success paths; internalForwardData
		// rejects every message while it is null.
		forwardingLogger = null;
	}
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		ForwarderInitResponse response = new ForwarderInitResponse();
		JsonConfHandler confHandler = new JsonConfHandler(initRequest);
		String jsonPrefixKey = getJsonPrefixKey(confHandler);
		String fileName = confHandler.get(getConfigurationKey(jsonPrefixKey, "fileName"), null);
		String layoutPattern = confHandler.get(getConfigurationKey(jsonPrefixKey, "layoutPattern"), "%m%n");
		boolean append = confHandler.get(getConfigurationKey(jsonPrefixKey, "append"), true);
		// The default expression is plain string concatenation, so when the default applies and
		// fileName is null it becomes "null%i". That value holds no date token, so the guard below
		// returns early.
		String rollingPattern = confHandler.get(getConfigurationKey(jsonPrefixKey, "rollingPattern"), fileName + "%i");
		String triggeringPolicySize = confHandler.get(getConfigurationKey(jsonPrefixKey, "triggeringPolicySize"), null);
		int triggeringPolicyTime = confHandler.get(getConfigurationKey(jsonPrefixKey, "triggeringPolicyTime"), 0);
		String fileIndex = confHandler.get(getConfigurationKey(jsonPrefixKey, "fileIndex"), "max");
		String maxNumOfFiles = confHandler.get(getConfigurationKey(jsonPrefixKey, "maxNumOfFiles"), "10");
		String compressionLevel = confHandler.get(getConfigurationKey(jsonPrefixKey, "compressionLevel"), "0");
		boolean createOnDemand = confHandler.get(getConfigurationKey(jsonPrefixKey, "createOnDemand"), false);
		boolean immediateFlush = confHandler.get(getConfigurationKey(jsonPrefixKey, "immediateFlush"), true);
		boolean randomAccess = confHandler.get(getConfigurationKey(jsonPrefixKey, "randomAccess"), true);
		
		boolean useTimeInRolling = (triggeringPolicyTime != 0);
		boolean useSizeInRolling = (triggeringPolicySize != null);
		// Date-direct mode applies only when no fixed file name is given and the rolling pattern
		// carries a %d{ or %date{ token. The file path then comes entirely from the pattern, for
		// example "logs/a%d{dd-MM-yyyy}.log".
		boolean shouldUseDateDirect = (fileName == null) && (rollingPattern != null) && (rollingPattern.contains("%d{") || rollingPattern.contains("%date{"));
		boolean isRolling = useSizeInRolling || useTimeInRolling || shouldUseDateDirect;
		throwExceptions = confHandler.get(getConfigurationKey(jsonPrefixKey, "throwExceptions"), false);
		
		// Returns the bare response without building anything when there is no layout, or when
		// there is no file name and no date-driven pattern. appenderName and forwardingLogger then
		// keep their earlier values.
		if ((layoutPattern == null) || ((fileName == null) && (rollingPattern == null)) || ((fileName == null) && !shouldUseDateDirect)) {
			return response;
		}

		try {
			// Locks on the class, not the instance, so forwarders in the same class loader cannot
			// interleave the check-then-register steps on the shared logger context.
			synchronized(FileDataForwarder.class) {
				//hide Log4j2's internal logger
				StatusLogger.getLogger().setLevel(org.apache.logging.log4j.Level.OFF);
				//init only if needed
				ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					// Swaps the thread's context class loader for this class's own loader while
					// Log4j2 is looked up and configured. The finally block below restores the
					// caller's loader on every path.
					Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
					// The name encodes every setting, so two forwarders with identical
					// configuration get the same name and share one appender. Changing any single
					// value, such as append from true to false, produces a new name. Raw values
					// are used here, before any ${...} placeholders are replaced.
					appenderName = String.format("%s_%s_%b_%s_%s_%d_%s_%s_%s_%b_%b_%b", fileName, Log4j2ForwardingUtil.convertToOnlyChars(layoutPattern), append, rollingPattern, triggeringPolicySize, triggeringPolicyTime, fileIndex, maxNumOfFiles, compressionLevel, createOnDemand, immediateFlush, randomAccess);			
					LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
					//maybe it is already configured and up & running :-)
					if (loggerContext.hasLogger(appenderName)) {
						org.apache.logging.log4j.core.Logger logger = loggerContext.getLogger(appenderName);
						if (logger != null) {
							Map <String, Appender> appenders = logger.getAppenders();
							if ((appenders != null) && !appenders.isEmpty()) {
								//make sure that all appenders are open
								for (Appender appender : appenders.values()) {
									if (!appender.isStarted()) {
										appender.start();
									}
								}
								forwardingLogger = LogManager.getLogger(appenderName);
								return response;
							}
						}
					}
					
					Configuration configuration = loggerContext.getConfiguration();
					TriggeringPolicy triggerPolicy = createTriggerPolicy(useTimeInRolling, useSizeInRolling,
							triggeringPolicyTime, triggeringPolicySize);
					PatternLayout patternLayout = PatternLayout.newBuilder()
              .withPattern(layoutPattern)
              .build();
					// Placeholders are resolved only after the name has been built, so the file
					// paths can depend on system properties while the name stays stable.
					fileName = replacePlaceholders(fileName);
					rollingPattern = replacePlaceholders(rollingPattern);
					Appender appender;
					// The rolling builders receive the pattern, policy and strategy. The plain
					// builders take a single file name. createOnDemand reaches only the two
					// builders that are not random-access.
					if (isRolling) {
					  RolloverStrategy rolloverStrategy = createRolloverStrategy(fileIndex, maxNumOfFiles, compressionLevel,
					      shouldUseDateDirect, configuration);
						if (randomAccess) {
							appender = RollingRandomAccessFileAppender.newBuilder()
									.setName(appenderName)
									.withFileName(fileName)
									.withAppend(append)
									.setLayout(patternLayout)
									.withFilePattern(rollingPattern)
									.withPolicy(triggerPolicy)
									.withStrategy(rolloverStrategy)
									.withImmediateFlush(immediateFlush)
									.setConfiguration(configuration)
									.build();
						} else {
							appender = RollingFileAppender.newBuilder()
									.setName(appenderName)
									.withFileName(fileName)
									.withAppend(append)
									.setLayout(patternLayout)
									.withFilePattern(rollingPattern)
									.withPolicy(triggerPolicy)
									.withStrategy(rolloverStrategy)
									.withCreateOnDemand(createOnDemand)
									.withImmediateFlush(immediateFlush)
									.setConfiguration(configuration)
									.build();
						}
					} else {
						if (randomAccess) {
              appender = RandomAccessFileAppender.newBuilder()
                  .setName(appenderName)
                  .setFileName(fileName)
                  .setLayout(patternLayout)
                  .setAppend(append)
                  .withImmediateFlush(immediateFlush)
                  .setConfiguration(configuration)
                  .build();
            } else {
              appender = FileAppender.newBuilder()
                  .setName(appenderName)
                  .withFileName(fileName)
                  .setLayout(patternLayout)
                  .withAppend(append)
                  .withCreateOnDemand(createOnDemand)
                  .withImmediateFlush(immediateFlush)
                  .setConfiguration(configuration)
                  .build();
            }
					}
					// The appender is started before it is registered, so it is open when the
					// first event is routed to it.
					appender.start();
					try {
					  // Detaches every appender currently on the root logger. Any Throwable raised
					  // here is swallowed, so this step can never make init fail.
					  org.apache.logging.log4j.core.Logger root = loggerContext.getRootLogger();
					  if (root != null) {
					    Map <String, Appender> appenders = root.getAppenders();
					    if (appenders != null) {
					      for (Appender app : appenders.values()) {
					        root.removeAppender(app);
					      }
					    }
					  }
					} catch (Throwable t) {
					  //ignored
					}
					configuration.addAppender(appender);
					// The logger under appenderName is bound to the appender instance held by the
					// configuration. updateLoggers then pushes the change to the live loggers
					// before the field is set.
					loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
          loggerContext.updateLoggers();
					forwardingLogger = LogManager.getLogger(appenderName);
				} finally {
					Thread.currentThread().setContextClassLoader(contextClassLoader);
				}
			}
		} catch (Exception e) {
			// On any failure the logger reference is cleared, so later forwards report an error
			// instead of writing.
			forwardingLogger = null;
			handleError("Could not initialize a file based data forwarder", e, appenderName);
		}
	
		return response;
	}
	
	private static RolloverStrategy createRolloverStrategy (String fileIndex, String maxNumOfFiles, String compressionLevel,
	    boolean shouldUseDateDirect, Configuration configuration) {
	  // Date-direct mode gets only a file limit and the configuration. Index order and compression
	  // apply only to the default strategy below, and all three are still passed as strings.
	  if (shouldUseDateDirect) {
	    return new DateDirectRolloverStrategy.Builder()
	    .withMaxFiles(maxNumOfFiles)
      .withConfig(configuration)
      .build();   
	  }
	    
    return DefaultRolloverStrategy.newBuilder()
       .withMax(maxNumOfFiles) //максимальное количество файлов (вместе с основным)
       .withFileIndex(fileIndex) //порядок создания файлов
       .withCompressionLevelStr(compressionLevel) //уровень компрессии
       .build();
  }

	@SuppressWarnings("deprecation")
  @Override
	protected ForwardedDataResponse internalForwardData(DataMessage data) throws Exception {
		ForwardedDataResponse response = new ForwardedDataResponse();
		// A missing logger, meaning init never succeeded or hit its failure path, and a null
		// message are both reported as errors.
		if ((forwardingLogger == null) || (data.getMessage() == null)) {
			response.setStatusError();
			handleError("Could not forward data to a file", null, appenderName);
			return response;
		}
		
		try {
			// The logger is fetched again by name, and this local variable shadows the field. The
			// field is used only as the null check above.
			Logger forwardingLogger = LogManager.getLogger(appenderName);
			String message = data.getMessage();
			// Any Throwable from logging is turned into an error status rather than propagated.
			forwardingLogger.log(severityLevel, message);
			response.setStatusOk();
		} catch (Throwable t) {
		  response.setStatusError();
			handleError("Could not forward data to a file", t, appenderName);
		}
		
		return response;
	}

	
	@Override
	public boolean close() {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
			//remove the appender only if it was configured
			if (loggerContext.hasLogger(appenderName)) {
				Configuration configuration = loggerContext.getConfiguration();
				if (configuration instanceof AbstractConfiguration) {
					AbstractConfiguration abstractConfiguration = (AbstractConfiguration) configuration;
					abstractConfiguration.removeAppender(appenderName);
				}
				configuration.removeLogger(appenderName);
				loggerContext.updateLoggers();
			}
		} catch (Exception e) {
			handleError("Could not close file data forwarder", e, appenderName);
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
			
		return true;
	}
	
	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		// Always returns null, whatever configuration it is given.
		return null;
	}
	
	@Override
	public String getName() {
		return "file";
	}
	
	/**
	 * Builds the rule that decides when the file rolls. For example, triggeringPolicyTime 0 with
	 * triggeringPolicySize "10 MB" yields a size-only policy, while nonzero values for both yield
	 * a composite that rolls on whichever fires first.
	 */
	protected TriggeringPolicy createTriggerPolicy(boolean useTimeInRolling, boolean useSizeInRolling, int triggeringPolicyTime, String triggeringPolicySize) {
	  TriggeringPolicy policy;
	  if (useTimeInRolling && useSizeInRolling) {
	    policy = CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder()
          .withInterval(triggeringPolicyTime)
          .build(), SizeBasedTriggeringPolicy.createPolicy(triggeringPolicySize));
	  } else if (useTimeInRolling) {
	    policy = TimeBasedTriggeringPolicy.newBuilder()
          .withInterval(triggeringPolicyTime)
          .build();
	  } else if (useSizeInRolling) {
	    policy = SizeBasedTriggeringPolicy.createPolicy(triggeringPolicySize);
	  } else {
	    //no explicit time or size: roll on every time interval and on initialization
	    policy = CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder()
	        .withInterval(1)
	        .build(), InitRollingTriggeringPolicy.createPolicy());
	  }
	  return policy;
	}
	
	@SuppressWarnings("unused")
  private void test() {
		// Overwrites the instance's appenderName, and the setup below uses that fixed name instead
		// of the encoded one.
		appenderName = "file_test";
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = loggerContext.getConfiguration();
		TriggeringPolicy policy = CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder()
				.withInterval(1)
				.build());
		// Builds a rolling appender with no fixed file name, so the file path comes only from the
		// date pattern via DateDirectRolloverStrategy. It then writes ten ERROR events through it.
		Appender appender = RollingFileAppender.newBuilder()
				.withFileName(null)
				.withPolicy(policy)
				.withStrategy(DateDirectRolloverStrategy.newBuilder()
						.withMaxFiles("10")
						.build())
				.withFilePattern("C:\\Users\\exampleuser\\Desktop\\junk\\log4j2_syslog\\a%d{dd-MM-yyyy-HH}_test_file.log")
				.withAppend(true)
				.withCreateOnDemand(false)
				.withImmediateFlush(true)
				.setName(appenderName)
				.setLayout(PatternLayout.newBuilder()
						        .withPattern("%d{dd.MM.yyyy HH:mm:ss}%m%n")
						        .build())
				.setConfiguration(configuration)
				.build();
		appender.start();
		configuration.addAppender(appender);
		loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
    loggerContext.updateLoggers();
		forwardingLogger = LogManager.getLogger(appenderName);
		for (int i=0; i<10; i++) {
			forwardingLogger.error("sample2");
		}
	}
	
	@SuppressWarnings("unused")
  private void testOpen() {
		// Repeats the reuse path of init. It restarts stopped appenders and rebinds the logger
		// without building anything.
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		//maybe it is already configured and up & running :-)
		if (loggerContext.hasLogger(appenderName)) {
			org.apache.logging.log4j.core.Logger logger = loggerContext.getLogger(appenderName);
			if (logger != null) {
				Map <String, Appender> appenders = logger.getAppenders();
				if ((appenders != null) && !appenders.isEmpty()) {
					//make sure that all appenders are started
					for (Appender appender : appenders.values()) {
						if (!appender.isStarted()) {
							appender.start();
						}
					}
					forwardingLogger = LogManager.getLogger(appenderName);
				}
			}
		}
	}

	public static void main(String[] args) {
		JSONObject conf = null;
		try {
			// Runs a full init, forward and close cycle twice with the same settings. Both cycles
			// therefore compute the same appender name, and each writes one timestamped line.
			conf = (JSONObject) new JSONParser().parse("{\"type\": \"transform\",\"name\": \"file\",\"layoutPattern\": \"%m%n\",\"triggeringPolicyTime\": 0,\"triggeringPolicySize\": null,\"rollingPattern\": \"C:/Users/exampleuser/Desktop/junk/log4j2_syslog/a%d{dd-MM-yyyy}_test_file.log\",\"fileIndex\": \"max\",\"maxNumOfFiles\": \"10\",\"randomAccess\": true,\"compressionLevel\": \"0\",\"append\": true,\"createOnDemand\": true,\"immediateFlush\": true}");
			FileDataForwarder fileDataForwarder = new FileDataForwarder();
			DataMessage data = new DataMessage();

			data.setMessage("aa "+System.currentTimeMillis());
			fileDataForwarder.init(conf);
			fileDataForwarder.internalForwardData(data);
			fileDataForwarder.close();

			data.setMessage("bb "+System.currentTimeMillis());
			fileDataForwarder.init(conf);
			fileDataForwarder.internalForwardData(data);
			fileDataForwarder.close();
		} catch (Exception e) {
		  // Checked exceptions from parsing or init are wrapped, so main itself declares none.
		  throw new RuntimeException(e);
		}
		// The explicit exit ends the JVM.
		System.exit(0);
	}

	public static void main1(String[] args) {
		String appenderName = "file_test";
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = loggerContext.getConfiguration();
		TriggeringPolicy policy = CompositeTriggeringPolicy.createPolicy(TimeBasedTriggeringPolicy.newBuilder()
				.withInterval(1)
				.build());
		// Sets up a date-direct rolling appender by hand, with the pattern down to seconds, then
		// logs 1000 events.
		Appender appender = RollingFileAppender.newBuilder()
				.withFileName(null)
				.withPolicy(policy)
				.withStrategy(DateDirectRolloverStrategy.newBuilder()
						.withMaxFiles("10")
						.build())
				.withFilePattern("C:/Users/exampleuser/Desktop/junk/log4j2_syslog/a%d{dd-MM-yyyy HH-mm-ss}_test_file.log")
				.withAppend(true)
				.withCreateOnDemand(false)
				.withImmediateFlush(true)
				.setName(appenderName)
        .setLayout(PatternLayout.newBuilder()
                    .withPattern("%d{dd.MM.yyyy HH:mm:ss}%m%n")
                    .build())
        .setConfiguration(configuration)
        .build();
		appender.start();
		configuration.addAppender(appender);
		loggerContext.getLogger(appenderName).addAppender(configuration.getAppender(appender.getName()));
		loggerContext.updateLoggers();
		Logger logger = LogManager.getLogger(appenderName);
		for (int i=0; i<1000; i++) {
			logger.error("sample2");
		}

		try {
			// Sleeps for five seconds between the last write and the forced exit.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
	
	//replaces ${name} placeholders with the matching system property value (empty if not defined)
	private static String replacePlaceholders(String value) {
	  // A null value stays null, which keeps fileName null for date-direct mode.
	  if (value == null) {
	    return value;
	  }
	  
    // Copies only string-valued system properties into a map, and that map is used for every
    // lookup below.
    Properties systemProperties = System.getProperties();
    Map<String, String> systemPropertiesMap = new HashMap<>();

    for (String propertyName : systemProperties.stringPropertyNames()) {
      systemPropertiesMap.put(propertyName, systemProperties.getProperty(propertyName));
    }

    // Matches ${name} with at least one character that is not a closing brace, so a literal "${}"
    // is left unchanged.
    Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
    Matcher matcher = pattern.matcher(value);
    StringBuffer buffer = new StringBuffer();

    while (matcher.find()) {
      String key = matcher.group(1);
      // Undefined names become the empty string. For example, "${logdir}/a.log" with logdir unset
      // gives "/a.log", and with logdir=/var/x it gives "/var/x/a.log".
      String replacement = systemPropertiesMap.getOrDefault(key, "");
      // quoteReplacement keeps any $ or \ in a property value literal, so appendReplacement does
      // not read them as group references.
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
    }

    matcher.appendTail(buffer);
    return buffer.toString();
	}
}
