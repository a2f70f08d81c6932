/*
 * Wraps the AWS SDK behind the CloudExpoClient interface. It lists Elastic Beanstalk applications
 * and EC2 instances, adding image, tag and load-balancer application data to each instance. It
 * also lists load balancers, CloudFront distributions and S3 buckets that write access logs, and
 * it reads CloudWatch statistics. A static block loads region endpoint lists from the driver
 * configuration as parallel arrays, plus an optional dummy data set and an optional script.
 * connect builds one SDK client per service; region loops re-point the shared EC2, Beanstalk,
 * CloudWatch and load-balancing clients under a per-service lock, and a named script function can
 * rewrite each built instance through a JSON round-trip.
 */
package com.zalmerio.cloud.amazon.driver;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudfront.model.DistributionSummary;
import com.amazonaws.services.cloudfront.model.GetDistributionRequest;
import com.amazonaws.services.cloudfront.model.GetDistributionResult;
import com.amazonaws.services.cloudfront.model.ListDistributionsRequest;
import com.amazonaws.services.cloudfront.model.ListDistributionsResult;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient;
import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.DescribeApplicationsResult;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsResult;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.elasticbeanstalk.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClient;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancerAttributesRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancerAttributesResult;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.cloud.amazon.conf.DriverConfiguration;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudExpoClient;
import com.zalmerio.cloud.common.CloudInstance;
import com.zalmerio.cloud.common.CloudLogAdapter;
import com.zalmerio.cloud.common.CloudLogDetails;
import com.zalmerio.cloud.common.CloudMetric;
import com.zalmerio.cloud.common.CloudMetrics;
import com.zalmerio.cloud.common.utils.CloudScriptInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AmazonCloudExpoClient implements CloudExpoClient {

	/**
	 * Keys connect reads from its Properties argument; if either value is null, connect fails
	 * before any client is built.
	 */
	public static final String CONNECT_PROPERTY_ACCESS_KEY = "awsAccessKeyId";
	public static final String CONNECT_PROPERTY_SECRET_KEY = "awsSecretKey";

	/**
	 * The INFO_PROP_* keys name entries in a CloudInstance's information Properties.
	 * processInstances and the service builders write them, and getCloudInstance and
	 * getInstanceMetrics read the endpoint entries back, so renaming a key breaks instances that
	 * were built earlier.
	 */
	public static final String INFO_PROP_INSTANCE_TYPE = "instanceType";

	public static final String INFO_PROP_KERNEL_ID = "kernelId";
	
	public static final String INFO_PROP_ARCHITECTURE = "architecture";
	
	public static final String INFO_PROP_IMAGE_ID = "imageId";

	public static final String INFO_PROP_IMAGE_NAME = "imageName";
	
	public static final String INFO_PROP_PLATFORM = "platform";
	
	public static final String INFO_PROP_PUBLIC_IP = "publicIP";

	public static final String INFO_PROP_PRIVATE_IP = "privateIP";
	
	public static final String INFO_PROP_PUBLIC_DNS = "publicDNS";

	public static final String INFO_PROP_PRIVATE_DNS = "privateDNS";
	
	public static final String INFO_PROP_AMI = "ami";
	
	public static final String INFO_PROP_KEY_PAIR_NAME = "keyPairName";

	public static final String INFO_PROP_ZONE = "zone";
	
	public static final String INFO_PROP_EC2_END_POINT = "endPoint";

	public static final String INFO_PROP_ELASTICBEANSTALK_END_POINT = "elasticbeansEndPoint";
	
	public static final String INFO_PROP_MONITORING_END_POINT = "monitoringEndPoint";
	
	/**
	 * Prepended to every EC2 tag key except "Name"; for example, a tag env=prod is stored as
	 * "tag_env"="prod".
	 */
	public static final String INFO_PROP_TAG_PREFIX = "tag_";
	
	public static final String INFO_PROP_APP_NAME = "applicationName";

	public static final String INFO_PROP_MONITORING = "monitoring";


	
	/**
	 * Key in a CloudMetric's additional info that getMetrics copies into the CloudWatch request
	 * namespace, so every metric type passed to getMetrics must carry it.
	 */
	public static final String PROP_METRIC_NAMESPACE = "namespace";
	
	/**
	 * Keys of the Properties that getCloudApplications builds for each Beanstalk environment and
	 * adds to the owning application.
	 */
	public static final String PROP_BEANSTALK_ENV_DATE_UPDATED = "EnvDateUpdated";
	
	public static final String PROP_BEANSTALK_ENV_DATE_CREATED = "EnvDateCreated";
	
	public static final String PROP_BEANSTALK_ENV_VERSION_LABEL = "EnvVersionLabel";
	
	public static final String PROP_BEANSTALK_ENV_HEALTH = "EnvHealth";
	
	public static final String PROP_BEANSTALK_ENV_TEMPLATE_NAME = "EnvTemplateName";
	
	public static final String PROP_BEANSTALK_ENV_STATUS = "EnvStatus";
	
	public static final String PROP_BEANSTALK_ENV_SOULTION_STACK_NAME = "EnvSoultionStackName";
	
	public static final String PROP_BEANSTALK_ENV_NAME = "EnvName";
	
	public static final String PROP_BEANSTALK_ENV_ID = "EnvId";
	
	public static final String PROP_BEANSTALK_ENV_ENDPOINT_URL = "EnvEndpointURL";
	
	public static final String PROP_BEANSTALK_ENV_DESCRIPTION = "EnvDescription";
	
	public static final String PROP_BEANSTALK_ENV_CNAME = "EnvCNAME";
	
	/**
	 * Followed by a running counter per application, giving ConfigurationTemplate_0,
	 * ConfigurationTemplate_1 and so on in the order the SDK returns the templates.
	 */
	public static final String PROP_BEANSTALK_CONFIGURATION_TEMPLATE_PREFIX = "ConfigurationTemplate_";

	private static Logger logger = Logger.getLogger(AmazonCloudExpoClient.class);
	
	/**
	 * The two statistics requested for every metric; they are also the keys of each per-timestamp
	 * map that getMetrics returns.
	 */
	private static final String AWS_STATS_METRIC_AVERAGE = "Average";
	private static final String AWS_STATS_METRIC_MAX = "Maximum";
	
	/**
	 * Tag key whose value becomes the instance name instead of a tag_ entry.
	 */
	private static final String INSTANCE_NAME = "Name";
	
	/**
	 * CloudWatch dimension name that getMetrics uses to limit statistics to a single instance.
	 */
	private static final String INSTANCE_ID = "InstanceId";

	private static final String CLOUD_WATCH_NAMESPACE_AWS_EC2 = "AWS/EC2";
	private static final String CLOUD_WATCH_NAMESPACE_AWS_ELB = "AWS/ELB";
	
	
	/**
	 * Service types for the non-EC2 entries. Any instance whose info holds INFO_SERVICE_TYPE is
	 * returned unchanged by getCloudInstance.
	 */
	private static final String CLOUD_FRONT_SERVICE_TYPE = "CloudFront";
	private static final String LOAD_BALANCER_SERVICE_TYPE = "LoadBalancer";
	private static final String S3_SERVICE_TYPE = "S3";
	
	private static final String INFO_SERVICE_TYPE = "serviceType";
	private static final String INFO_SYSTEM_KEY = "systemKey";
	/**
	 * INFO_SYSTEM_INFO holds the JSON text that addSystemInfoJSON builds.
	 */
	private static final String INFO_SYSTEM_INFO = "systemInfo";
	
	/**
	 * EC2 state codes that fromAmazonState compares against after masking the code to its low
	 * byte.
	 */
	private static final byte PENDING = 0;
	private static final byte RUNNING = 16;
	private static final byte SHUTTING_DOWN = 32;
	private static final byte TERMINATED = 48;
	private static final byte STOPPING = 64;
	private static final byte STOPPED = 80;
	
	private static final String ZALMERIO_AMAZON_AWS_DRIVER = "Amazon AWS Driver";
	private static final String ZALMERIO_AMAZON_AWS_DRIVER_VERSION = "1.0";
	
	/**
	 * Array order fixes the order of the lists that the metric-type methods return.
	 */
	private static final String[] EC2_METRIC_TYPES = { "CPUUtilization", "DiskReadOps", "DiskWriteOps",
		"DiskReadBytes", "DiskWriteBytes", "NetworkIn", "NetworkOut" };

	
	private static final String[] LOAD_BALANCING_METRIC_TYPES = { "Latency", "RequestCount", "HealthyHostCount",
		"UnHealthyHostCount" };


	/**
	 * Set only at the end of a successful connect, or early in dummy mode, and cleared by close;
	 * the query methods that check it throw while it is false.
	 */
	private boolean isConnected = false;

	/**
	 * One client per service, shared across regions; the endpoint is client state that each region
	 * loop overwrites.
	 */
	private AmazonEC2 ec2;
	
	private AWSElasticBeanstalk awsElasticBeanstalk;
	
	private AmazonCloudWatch cloudWatch;
	
	private AmazonElasticLoadBalancing elasticLoadBalancing;

	private AmazonCloudFrontClient cloudFrontClient = null;
	
	  protected AmazonS3Client s3 = null;
	  
	
	/**
	 * Each lock guards a setEndpoint call together with the requests that follow, so another
	 * thread cannot re-point the same client between them. The CloudFront and S3 clients have no
	 * lock because their endpoints are set only in connect.
	 */
	private Object ec2Lock = new Object();
	private Object awsElasticBeanstalkLock = new Object();
	private Object cloudWatchLock = new Object();
	private Object elasticLoadBalancingLock = new Object();

	/**
	 * Held from connect until close; getInfo reports the access key id as the account name.
	 */
	private String awsAccessKeyId;
	private String awsSecretKey;
	
	/**
	 * When the static block loads this object, connect creates no SDK clients,
	 * getCloudApplications returns an empty array and getCloudInstances reads its "instances"
	 * array.
	 */
	private static JSONObject dummyObj = null;
	
	/**
	 * Parallel arrays: index i in every REGIONS_* array describes the same region. getRegionName,
	 * getCloudInstances and getEnvironmentMetrics index them together, so every configured list
	 * needs the same length and order.
	 */
	public static String[] REGIONS_NAMES = null;

	public static String[] REGIONS_EC2 = null;
	
	public static String[] REGIONS_ELB = null;
	
	public static String[] REGIONS_MONITORING = null;

	public static String[] REGIONS_ELASTICBEANSTALK = null;
	
	/**
	 * Script whose functions can rewrite each built instance; null turns the update hooks off.
	 */
	private static CloudScriptInfo cloudScriptInfo = null;

	static {
		// Runs once per class load, so configuration changes made after that take effect only in a
		// new class loader.
		DriverConfiguration driverConf = DriverConfiguration.getInstance();
		if (driverConf != null) {
			
			try {
				// Any failure is swallowed, leaving dummyObj null so the client works against live
				// AWS.
				dummyObj = driverConf.loadDummy();
			} catch (Throwable e) {
			}
			
			// Used as the regular expression for String.split, so characters such as "|" or "."
			// must be escaped in the configuration. Without a separator every REGIONS_* array
			// stays null.
			String justString = driverConf.getProperty("regions.separator");
	
			if (justString != null && justString.length() > 0) {
				String regionsNames = driverConf.getProperty("regions.names");
				if (regionsNames != null && regionsNames.length() > 0) {
					REGIONS_NAMES = regionsNames.split(justString);	
				}
				String regionsEc2 = driverConf.getProperty("regions.ec2");
				if (regionsEc2 != null && regionsEc2.length() > 0) {
					REGIONS_EC2 = regionsEc2.split(justString);
				}
				
				String regionsElasticLoadBalancing = driverConf.getProperty("regions.elasticloadbalancing");
				if (regionsElasticLoadBalancing != null && regionsElasticLoadBalancing.length() > 0) {
					REGIONS_ELB = regionsElasticLoadBalancing.split(justString);
				}
				
				String regionsMonitoring = driverConf.getProperty("regions.monitoring");
				if (regionsMonitoring != null && regionsMonitoring.length() > 0) {
					REGIONS_MONITORING = regionsMonitoring.split(justString);
				}
	
				String regionsElasticBeanstalk = driverConf.getProperty("regions.elasticbeanstalk");
				if (regionsElasticBeanstalk != null && regionsElasticBeanstalk.length() > 0) {
					REGIONS_ELASTICBEANSTALK = regionsElasticBeanstalk.split(justString);
				}
				
			}
			
			// A failure leaves cloudScriptInfo null, which disables the script hooks.
			try {
				cloudScriptInfo = driverConf.loadScript();
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Returns the display name at the same index as the matching endpoint in REGIONS_EC2. For
	 * example, with regions.ec2 "a,b" and regions.names "East,West", endpoint "b" gives "West"; an
	 * endpoint that matches nothing gives "N/A".
	 */
	public static String getRegionName(String ec2EndPoint) {

		// The comparison is case-insensitive, so "ALL" also returns "All" and never touches the
		// region arrays.
		if (ec2EndPoint.equalsIgnoreCase("all"))  {
			return "All";
		}
		  
		String name = "N/A";

		for (int i = 0; i < REGIONS_EC2.length; i++) {
			if (REGIONS_EC2[i].equals(ec2EndPoint)) {
				name = REGIONS_NAMES[i];
				break;
			}
		}
		return name;
	}
	
	/**
	 * Synchronized with close, so connect and close cannot interleave on the same client. A failed
	 * connect leaves isConnected false, so connect may be called again.
	 */
	public synchronized void connect(Properties prop) throws CloudException {
		if (isConnected) {
			throw new CloudException("Connection was already established for this client.");
		}

		if (prop == null) {
			throw new CloudException("No properties were provided.");
		}


		DriverConfiguration driverConf = DriverConfiguration.getInstance();

		// An optional JVM-wide system property taken from the driver configuration. It is set only
		// when the enable flag is exactly "true" and both name and value are non-empty; because it
		// is set before the credential checks, it is set even when connect then fails.
		String setSystemPropertyStr = driverConf.getProperty("javax.xml.stream.XMLInputFactory.setSystemProperty");
		boolean setSystemProperty = setSystemPropertyStr != null && setSystemPropertyStr.equals("true");

		String systemPropertyName = driverConf.getProperty("javax.xml.stream.XMLInputFactory.systemPropertyName");
		String systemPropertyValue = driverConf.getProperty("javax.xml.stream.XMLInputFactory.systemPropertyValue");

		if (setSystemProperty && systemPropertyName != null && systemPropertyName.length() > 0 && systemPropertyValue != null && systemPropertyValue.length() > 0) {
			System.setProperty(systemPropertyName, systemPropertyValue);
		}
		
		awsAccessKeyId = prop.getProperty(CONNECT_PROPERTY_ACCESS_KEY);
		awsSecretKey = prop.getProperty(CONNECT_PROPERTY_SECRET_KEY);

		// Only null is rejected here; empty strings pass this check and fail later at AWS.
		if (awsAccessKeyId == null || awsSecretKey == null) {
			throw new CloudException("Access key and secret key cannot be null.");
		}
	
		// Dummy mode returns before building clients, so every SDK field stays null.
		if (dummyObj != null) {
			isConnected = true;
			return;
		}
		
		try {
			AWSCredentials credentials = new BasicAWSCredentials(awsAccessKeyId,
					awsSecretKey);

			ec2 = new AmazonEC2Client(credentials);
			if (driverConf.getProperty(DriverConfiguration.PROP_CONNECT_EC2_ENDPOINT) != null) {
				ec2.setEndpoint(driverConf.getProperty(DriverConfiguration.PROP_CONNECT_EC2_ENDPOINT));
			}
			// A single EC2 request, made before the remaining clients are built, so bad
			// credentials or an unreachable endpoint surface here as a CloudException.
			ec2.describeRegions();

			awsElasticBeanstalk = new AWSElasticBeanstalkClient(credentials);

			cloudWatch = new AmazonCloudWatchClient(credentials);

			elasticLoadBalancing = new AmazonElasticLoadBalancingClient(credentials);
			
			cloudFrontClient = new AmazonCloudFrontClient(credentials);
			if (driverConf.getProperty(DriverConfiguration.PROP_CLOUDFRONT_ENDPOINT) != null) {
				cloudFrontClient.setEndpoint(driverConf.getProperty(DriverConfiguration.PROP_CLOUDFRONT_ENDPOINT));
			}
			
			s3 = new AmazonS3Client(credentials);
			if (driverConf.getProperty(DriverConfiguration.PROP_S3_ENDPOINT) != null) {
				s3.setEndpoint(driverConf.getProperty(DriverConfiguration.PROP_S3_ENDPOINT));
			}

		} catch (Exception e) {
			throw new CloudException("Failed to connect to amazon.", e);
		}

		// Reached only after every client was built without an exception.
		isConnected = true;
	}

	/**
	 * Concatenates the applications of every Beanstalk region in configuration order; an
	 * application that exists in two regions appears once for each.
	 */
	public CloudApplication[] getCloudApplications() throws CloudException {
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}
		
		if (dummyObj != null) {
			return new CloudApplication[0];
		}

		List<CloudApplication> applications = new ArrayList<CloudApplication>();

		for (int i = 0; i < REGIONS_ELASTICBEANSTALK.length; i++) {

			applications.addAll(getCloudApplications(REGIONS_ELASTICBEANSTALK[i]));
		}

		return applications.toArray(new CloudApplication[] {});
	}

	/**
	 * Keys applications by name, so each environment can be attached to its owning application in
	 * the second pass.
	 */
	private Collection<CloudApplication> getCloudApplications(String endpoint)
			throws CloudException {
		Map<String, CloudApplication> applications = new HashMap<String, CloudApplication>();

		DescribeApplicationsResult applicationsRes = null;
		try {
      // The lock is held across both describe calls so that both use this endpoint; the early
      // return inside the block releases it.
      synchronized (awsElasticBeanstalkLock) {
        awsElasticBeanstalk.setEndpoint(endpoint);
        
        try {
  				applicationsRes = awsElasticBeanstalk.describeApplications();
        } catch (AmazonServiceException e) {
          logger.error("Failed to get the applications for endpoint "+endpoint);
          return applications.values();
        }
  
        List<ApplicationDescription> appsDesc = applicationsRes.getApplications();
  
  			for (ApplicationDescription applicationDescription : appsDesc) {
  				String appName = applicationDescription.getApplicationName();
  				CloudApplication cloudApp = new CloudApplication(appName, appName, null,
  						appName, applicationDescription.getDescription());
  
  				applications.put(appName, cloudApp);
  
  				List<String> confTemplates = applicationDescription
  						.getConfigurationTemplates();
  
  				int i = 0;
  				Properties props = new Properties();
  				for (String template : confTemplates) {
  					setProperty(PROP_BEANSTALK_CONFIGURATION_TEMPLATE_PREFIX + i++, template, props);
  				}
  
  				cloudApp.setGeneralAppInfo(props);
  			}
  
  			// Second pass: every environment is merged into its application's Properties as one
  			// more additional-info set.
  			DescribeEnvironmentsResult res = awsElasticBeanstalk.describeEnvironments();
  			List<EnvironmentDescription> envsDesc = res.getEnvironments();
  
  			for (EnvironmentDescription envDescription : envsDesc) {
  				CloudApplication cloudApp = applications
  						.get(envDescription.getApplicationName());
  
  				Properties props = new Properties();
  				setProperty(PROP_BEANSTALK_ENV_CNAME, envDescription.getCNAME(), props);
  				setProperty(PROP_BEANSTALK_ENV_DESCRIPTION, envDescription.getDescription(), props);
  				setProperty(PROP_BEANSTALK_ENV_ENDPOINT_URL, envDescription.getEndpointURL(), props);
  				setProperty(PROP_BEANSTALK_ENV_ID, envDescription.getEnvironmentId(), props);
  				setProperty(PROP_BEANSTALK_ENV_NAME, envDescription.getEnvironmentName(), props);
  				setProperty(PROP_BEANSTALK_ENV_SOULTION_STACK_NAME,
  						envDescription.getSolutionStackName(), props);
  				setProperty(PROP_BEANSTALK_ENV_STATUS, envDescription.getStatus(), props);
  				setProperty(PROP_BEANSTALK_ENV_TEMPLATE_NAME, envDescription.getTemplateName(),
  						props);
  				setProperty(PROP_BEANSTALK_ENV_HEALTH, envDescription.getHealth(), props);
  				setProperty(PROP_BEANSTALK_ENV_VERSION_LABEL, envDescription.getVersionLabel(),
  						props);
  				// The dates are stored as their Date.toString text.
  				setProperty(PROP_BEANSTALK_ENV_DATE_CREATED, envDescription.getDateCreated().toString(), props);
  				setProperty(PROP_BEANSTALK_ENV_DATE_UPDATED, envDescription.getDateUpdated().toString(), props);
  
  				cloudApp.addAdditionalInfo(props);
  			}
      }
		} catch (Exception e) {
			throw new CloudException(
					"Failed to get amazon cloud applications.", e);
		}

		return applications.values();
	}

	public CloudInstance[] getCloudInstances() throws CloudException {
		return getCloudInstances(null);
	}


	/**
	 * With a null region, every EC2 region is queried; otherwise only the region whose EC2
	 * endpoint equals the argument. The load-balancer and monitoring endpoints are taken from the
	 * same index.
	 */
	public CloudInstance[] getCloudInstances(String ec2Region) throws CloudException {
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}

		List<CloudInstance> instances = new ArrayList<CloudInstance>();

		if (dummyObj == null) {
		
			for (int i = 0; i < REGIONS_EC2.length; i++) {
				
				if (ec2Region == null || ec2Region.equals(REGIONS_EC2[i])) {
					instances.addAll(getCloudInstances(REGIONS_EC2[i], REGIONS_ELB[i], REGIONS_MONITORING[i]));
				}
			}
			
			// The load-balancer, CloudFront and S3 entries are added whatever region was asked
			// for, since they carry "All" as their EC2 endpoint.
			instances.addAll(getCloudServices());
			
		} else {
			
			// Each element is turned into a CloudInstance by Jackson; elements that fail to
			// convert come back null from readObject and are skipped.
			JSONArray arr = (JSONArray) dummyObj.get("instances");
			if (arr != null) {
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = (JSONObject) arr.get(i);
					Object arrObj = readObject(obj, CloudInstance.class);
					if (arrObj instanceof CloudInstance) {
						instances.add((CloudInstance) arrObj);
					}
				}
			}
		}

		return instances.toArray(new CloudInstance[] {});
	}
	
	/**
	 * Refreshes one EC2 instance from AWS using the endpoints stored in its own info, so it works
	 * only for instances this client built.
	 */
	public CloudInstance getCloudInstance(CloudInstance oldInstance) throws CloudException {
		
		String service = oldInstance.getInformations().getProperty(INFO_SERVICE_TYPE);
		
		// Service entries have no EC2 id to look up, so they are returned as they are.
		if (service != null) {
			return oldInstance;
		}
		
    String ec2endPoint = oldInstance
				.getInformations().getProperty(INFO_PROP_EC2_END_POINT);

    String elbEndpoint = oldInstance
				.getInformations().getProperty(INFO_PROP_ELASTICBEANSTALK_END_POINT);

    String monitoringEndpoint = oldInstance
				.getInformations().getProperty(INFO_PROP_MONITORING_END_POINT);

    // Without all three stored endpoints the region cannot be found again, so the call fails
    // before any request.
    if (ec2endPoint == null || elbEndpoint == null || monitoringEndpoint == null) {
  		throw new CloudException("One of the required properties - ec2 end point, monitoring end point or elastic beans talk end point is missing.");
    }
    
		Map<String, CloudInstance> instances = new HashMap<String, CloudInstance>();

		try {
			
			DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest();

			Collection<String> instanceIds = new ArrayList<String>();
			instanceIds.add(oldInstance.getId());
			describeInstancesRequest.setInstanceIds(instanceIds);

			DescribeInstancesResult describeInstancesRes = null;
			
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to Amazon EC2 with endpoint " + ec2endPoint);
			}
			
      // The describe call must run right after setEndpoint under the same lock, or a concurrent
      // region loop could send it to a different region.
      synchronized (ec2Lock) {
        ec2.setEndpoint(ec2endPoint);
        describeInstancesRes = ec2.describeInstances(describeInstancesRequest);
      }
			
			// processInstances also queries Beanstalk and the load balancers, so the refreshed
			// instance carries the same applicationName entry as a full listing.
			processInstances(ec2endPoint, elbEndpoint, monitoringEndpoint, instances, describeInstancesRes);

		} catch (Exception e) {
			throw new CloudException("An error occured.", e);
		}
		
		if (instances.isEmpty()) {
			throw new CloudException("The requested instance was not found.");
		}
		
		// The request names one id, so the map holds at most that one instance.
		return instances.values().iterator().next();
		
	}

	/**
	 * Lists every instance of one EC2 region; any failure, including one from the Beanstalk or
	 * load-balancer lookups, becomes a CloudException.
	 */
	private Collection<CloudInstance> getCloudInstances(String ec2endPoint, String elbEndpoint, String monitoringEndpoint) throws CloudException {

		Map<String, CloudInstance> instances = new HashMap<String, CloudInstance>();

		try {

			DescribeInstancesResult describeInstancesRes = null;
			
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to Amazon EC2 with endpoint " + ec2endPoint);
			}
			
      synchronized (ec2Lock) {
        ec2.setEndpoint(ec2endPoint);
        describeInstancesRes = ec2.describeInstances();
      }
			
			processInstances(ec2endPoint, elbEndpoint, monitoringEndpoint, instances, describeInstancesRes);
			

		} catch (Exception e) {
			throw new CloudException("Failed to retrieve the instances " + e.getMessage(), e);
		}

		return instances.values();
	}

	/**
	 * Fills the instances map, keyed by instance id, with one CloudInstance per EC2 instance. It
	 * then uses Beanstalk environments and the region's load balancers to add an applicationName
	 * entry to the instances behind each environment's load balancer.
	 */
	private void processInstances(String ec2endPoint, String elbEndpoint, String monitoringEndpoint, Map<String, CloudInstance> instances,
			DescribeInstancesResult describeInstancesRes) {
		List<Reservation> reservations = describeInstancesRes.getReservations();

		if (reservations != null) {

			for (Reservation reservation : reservations) {
				List<Instance> tmpInstances = reservation.getInstances();

				for (Instance instance : tmpInstances) {
					String name = null;
					
					Properties info = new Properties();
					
					setProperty(INFO_PROP_INSTANCE_TYPE, instance.getInstanceType(), info);
					setProperty(INFO_PROP_KERNEL_ID, instance.getKernelId(), info);
					setProperty(INFO_PROP_ARCHITECTURE, instance.getArchitecture(), info);
					setProperty(INFO_PROP_IMAGE_ID, instance.getImageId(), info);
					setProperty(INFO_PROP_PLATFORM, instance.getPlatform(), info);
					setProperty(INFO_PROP_PUBLIC_IP, instance.getPublicIpAddress(), info);
					setProperty(INFO_PROP_PUBLIC_DNS, instance.getPublicDnsName(), info);
					setProperty(INFO_PROP_PRIVATE_IP, instance.getPrivateIpAddress(), info);
					setProperty(INFO_PROP_PRIVATE_DNS, instance.getPrivateDnsName(), info);
					// The launch index is an Integer, so it is stored as text and only when
					// present.
					if (instance.getAmiLaunchIndex() != null) {
						info.setProperty(INFO_PROP_AMI, instance.getAmiLaunchIndex().toString());
					}
					setProperty(INFO_PROP_KEY_PAIR_NAME, instance.getKeyName(), info);
					setProperty(INFO_PROP_ZONE, instance.getPlacement().getAvailabilityZone(), info);
					setProperty(INFO_PROP_EC2_END_POINT, ec2endPoint, info);
					setProperty(INFO_PROP_MONITORING_END_POINT, monitoringEndpoint, info);
					setProperty(INFO_PROP_ELASTICBEANSTALK_END_POINT, elbEndpoint, info);
					if (instance.getMonitoring() != null) {
						setProperty(INFO_PROP_MONITORING, instance.getMonitoring().getState(), info);
					}
					
					// The image lookup runs once per instance, so a region with N instances makes
					// N extra EC2 calls. The image is passed only to the update script; if no
					// image is found, the script receives null in its place.
					Image image = null;
					
		      if (instance.getImageId() != null && instance.getImageId().length() > 0) {
            DescribeImagesRequest req = new DescribeImagesRequest();
          	req.setImageIds(Arrays.asList(new String[] {instance.getImageId()}));
          	DescribeImagesResult resultimagResult = null;
          	// The endpoint is set again because other threads may have re-pointed the shared
          	// client since the describeInstances call.
          	synchronized (ec2Lock) {
          	  ec2.setEndpoint(ec2endPoint);
          	  resultimagResult = ec2.describeImages(req);
          	}
          	
          	if (resultimagResult != null) {
          		List<Image> images = resultimagResult.getImages();
                if (images != null && images.size() > 0) {
              	  image = images.get(0);
                }
              }
		      }
					
					// Tags with a null value are dropped. The "Name" tag becomes the instance
					// name, so an instance without one gets a null name.
					List<Tag> tags = instance.getTags();

					if (tags != null) {
						for (Tag tag : tags) {
							if (tag.getValue() != null) {
								if (tag.getKey().equals(INSTANCE_NAME)) {
									name = tag.getValue();
								} else {
									info.setProperty(INFO_PROP_TAG_PREFIX + tag.getKey(), tag.getValue());
								}
							}
						}
					}

					// The EC2 state is mapped to the numeric status by fromAmazonState.
					CloudInstance cinstance = new CloudInstance(instance.getInstanceId(), name, fromAmazonState(instance.getState()),
							info);
					
					// The script receives the built instance, the raw EC2 instance and the image,
					// and may replace the instance.
					if (cloudScriptInfo != null) {
						cinstance = updateCloudInstance(cinstance, new Object[] {instance, image}, "updateAMIInstance");
					}
					
					instances.put(instance.getInstanceId(), cinstance);
				}
			}

			// Maps each load-balancer name to the Beanstalk application whose environment uses it.
			Map<String, String> loadBalancerToAppName = new HashMap<String, String>();
			
			List<EnvironmentDescription> envsDesc = null; 
      // Environments come from every Beanstalk region, not only the one being listed, because only
      // load-balancer names are matched afterwards.
      synchronized (awsElasticBeanstalkLock) {
        envsDesc = new ArrayList<EnvironmentDescription>();
        for (String beanstalkEndpoint : REGIONS_ELASTICBEANSTALK) {
          awsElasticBeanstalk.setEndpoint(beanstalkEndpoint);
          envsDesc.addAll(awsElasticBeanstalk.describeEnvironments().getEnvironments());
        }
      }

			for (EnvironmentDescription envDescription : envsDesc) {

				String appName = envDescription.getApplicationName();

				// Environments without an application name or a load balancer cannot link any
				// instance, so they are skipped.
				if (appName == null
						|| envDescription.getResources() == null
						|| envDescription.getResources()
								.getLoadBalancer() == null) {
					continue;
				}

				LoadBalancerDescription loadBalancerDescription = envDescription
						.getResources().getLoadBalancer();

				String loadBalancerName = loadBalancerDescription
						.getLoadBalancerName();

				String loadBalancerApp = loadBalancerToAppName
						.get(loadBalancerName);

				// The first application seen for a load balancer wins; a later, different
				// application is only logged.
				if (loadBalancerApp == null) {
					loadBalancerToAppName.put(loadBalancerName, appName);
				} else {
					if (!loadBalancerApp.equals(appName)) {
						logger.warn("Amazon load balancer is associated with more than one application...Ignoring for now...");
					}
				}
			}

			// When no environment has a load balancer, the load-balancer request is skipped
			// entirely.
			if (loadBalancerToAppName.size() != 0) {

				DescribeLoadBalancersResult loadBalancersResult = null;
        // elbEndpoint is the value stored under INFO_PROP_ELASTICBEANSTALK_END_POINT, and it is
        // used here as the load-balancing endpoint.
        synchronized (elasticLoadBalancingLock) {
          elasticLoadBalancing.setEndpoint(elbEndpoint);
          loadBalancersResult = elasticLoadBalancing.describeLoadBalancers();
        }

				List<com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription> loadBalancersList = loadBalancersResult
						.getLoadBalancerDescriptions();

				for (com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription loadBalancerDescription : loadBalancersList) {
					List<com.amazonaws.services.elasticloadbalancing.model.Instance> loadBalancerInstances = loadBalancerDescription
							.getInstances();

					for (com.amazonaws.services.elasticloadbalancing.model.Instance loadBalancerInstance : loadBalancerInstances) {
						// Load-balancer members are matched by instance id against the instances
						// just listed; members that are not in that list are logged and ignored.
						CloudInstance relevantInstance = instances.get(loadBalancerInstance
										.getInstanceId());
						if (relevantInstance != null) {
							if (loadBalancerDescription.getLoadBalancerName() != null) {
								setProperty(INFO_PROP_APP_NAME, loadBalancerToAppName.get(loadBalancerDescription.getLoadBalancerName()),
										relevantInstance.getInformations());
							}
						} else {
							logger.warn("Load balancer is mapped to an instance that doesn't appear in our list...Ignoring it for now, maybe it was just added...");
						}
					}
				}
			}
		}
	}

	/**
	 * Passes the instance and its source objects as JSON to the given script function
	 * and returns the instance the script produces, or the original one.
	 */
	protected CloudInstance updateCloudInstance(CloudInstance cinstance,
			Object[] objects, String func) {
		
		try {
		
			// Besides the named function, the script must provide stringToJSON and JSONtoString,
			// since every argument and the result pass through them.
			if (cloudScriptInfo.isFuncExists(func)) {

				Object o1 = cloudScriptInfo.invokeFunction("stringToJSON", 
						new Object[] {parseObject(cinstance).toJSONString()});
				
				// Slot 0 is the instance; slot i+1 holds the script form of objects[i]. For
				// example, processInstances passes two objects, giving three parameters: instance,
				// EC2 instance and image.
				Object[] parameters = new Object[objects.length + 1];
				parameters[0] = o1;
				
				for (int i = 0; i < objects.length; i++) {

					// Strings are passed to stringToJSON as they are and other objects are first
					// serialized by Jackson; a null object leaves its parameter slot null.
					Object obj = (objects[i] != null && ! (objects[i] instanceof String)) ? 
							parseObject(objects[i]).toJSONString() :
								objects[i];
					if (obj != null) {
						Object o = cloudScriptInfo.invokeFunction("stringToJSON", 
								new Object[] {obj});
						parameters[i + 1] = o;
					}
				}
		
				// If the function returns null, the original instance is returned unchanged.
				Object obj = cloudScriptInfo.invokeFunction(func, parameters);
				
				if (obj != null) {
					obj = cloudScriptInfo.invokeFunction("JSONtoString", 
							new Object[] {obj});
					
					if (obj != null) {
						String str = obj.toString().trim();
						
						// A blank string from JSONtoString also leaves the original instance in
						// place.
						if (str.length() > 0) {
								JSONParser parser = new JSONParser();
								JSONObject json = (JSONObject) parser.parse(str);
								
								// The script's JSON is read back as a CloudInstance by Jackson, so
								// its field names must match CloudInstance's properties; if
								// readObject fails, the original instance is kept.
								CloudInstance tmpInstance = (CloudInstance) readObject(json, CloudInstance.class);
								
								if (tmpInstance != null) {
									cinstance = tmpInstance;
								}
						}
					}
				}
			}
		} catch (Exception e){
			// Any failure in the script round-trip is only logged, so a faulty script never stops
			// a listing; the instance is then returned as it was before the call.
			logger.error("Failed to update instance for function " + func + " ,localInstance:" + 
					cinstance + " , instance: " + Arrays.asList(objects) , e);
		}
		
		return cinstance;
	}

	/**
	 * Appends load balancers, then CloudFront distributions, then S3 buckets; the first group that
	 * throws aborts the whole call.
	 */
	private Collection<CloudInstance> getCloudServices() throws CloudException {

		ArrayList<CloudInstance> instances = new ArrayList<CloudInstance>(); 
		instances.addAll (getLoadBalancingInstances());
		instances.addAll (getFrontCloudInstances());
		instances.addAll (getS3Instances());
		
		return instances;
	}


	/**
	 * Returns one entry per load balancer, across all load-balancing regions, whose access log is
	 * enabled; load balancers that cannot be described or that do not log are left out.
	 */
	@SuppressWarnings("unchecked")
	private Collection<CloudInstance> getLoadBalancingInstances()
			throws CloudException {

		ArrayList<CloudInstance> instances = new ArrayList<CloudInstance>(); 
		try {
			
			// The lock covers the whole region loop because buildLoadBalancer calls the shared
			// client without setting an endpoint, so it relies on the endpoint set here.
			synchronized (elasticLoadBalancingLock) {
			for (int j = 0; j < REGIONS_ELB.length; j++) {
				
				elasticLoadBalancing.setEndpoint(REGIONS_ELB[j]);			
				DescribeLoadBalancersResult result = elasticLoadBalancing.describeLoadBalancers();

				List<com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription> list = result.getLoadBalancerDescriptions();

				if (list != null) {
					
					for (int i = 0; i < list.size(); i++) {
						com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription lb = list.get(i);
							
						JSONObject lbObject = buildLoadBalancer(lb);
	
						if (lbObject != null) {
		
				        // The DNS name serves both as the id and, below, as the public IP entry.
				        CloudInstance instance = new CloudInstance();
				        instance.setId(lb.getDNSName());
				        instance.setName(lb.getLoadBalancerName());
				        instance.setStatus(22);
				        
				        Properties info = new Properties();
						setProperty(INFO_PROP_INSTANCE_TYPE, LOAD_BALANCER_SERVICE_TYPE, info);
						setProperty(INFO_PROP_PLATFORM, "Load Balancer", info);
						setProperty(INFO_PROP_EC2_END_POINT, "All", info);
						setProperty(INFO_SERVICE_TYPE, LOAD_BALANCER_SERVICE_TYPE, info);
						setProperty(INFO_SYSTEM_KEY, "aws_elb", info);
						setProperty(INFO_PROP_PUBLIC_IP, lb.getDNSName(), info);
				        
				        // The path follows the "attributes" key that buildLoadBalancer adds, then
				        // the field names Jackson writes for the SDK attribute result.
				        JSONObject s3Obj = getJSONObjectFromPath(lbObject, "attributes->loadBalancerAttributes->accessLog");
				        
				        // "enabled" is compared as text, so a Boolean true and the string "true"
				        // both match.
				        if (s3Obj != null && s3Obj.containsKey("enabled") && s3Obj.get("enabled").toString().equalsIgnoreCase("true")) {
				        	
				        	// The files path starts with the access-log bucket and prefix,
				        	// followed by a name pattern with {string} placeholders that ends in
				        	// this load balancer's name. For example, bucket "logs" and prefix
				        	// "elb" give "/logs/elb/AWSLogs/..."
				        	addSystemInfoJSON(info, instance, "aws_elb", "aws_elb_access", 
				        			(String) s3Obj.get("s3BucketName"),
				        			(String) s3Obj.get("s3BucketPrefix"), 
				        			"AWSLogs/{string}/elasticloadbalancing/{string}/{string}/{string}/{string}/{string}_" + lb.getLoadBalancerName() + "_{string}.log");
				        	
				        	instance.setInformations(info);
				        	
				        	if (cloudScriptInfo != null) {
				        		instance = updateCloudInstance(instance, new Object[] {lb}, "updateLoadBalancer");
				        	}
				        	
				        	instances.add(instance);
				        }
				     }
				   }
				}
			}
			}
			
			return instances;
		
		} catch (Exception e) {
			throw new CloudException(
					"Failed to retrieve the instances " + e.getMessage(), e);
		}
	}

	/**
	 * Lists CloudFront distributions in a single request and returns those whose logging is
	 * enabled. Each distribution costs one more getDistribution call in buildFrontCloud.
	 */
	@SuppressWarnings("unchecked")
	private Collection<CloudInstance> getFrontCloudInstances()
			throws CloudException {

		ArrayList<CloudInstance> instances = new ArrayList<CloudInstance>(); 
		try {

	  		ListDistributionsRequest req1 = new ListDistributionsRequest() ;
	        
	        ListDistributionsResult result = cloudFrontClient.listDistributions(req1);
	        List<DistributionSummary> list = result.getDistributionList().getItems();
	        if (list != null) {

		        for (int i = 0; i < list.size(); i++) {
		        	DistributionSummary lb = list.get(i);
		        	
		        	JSONObject obj = buildFrontCloud(lb);
		        	
		        	if (obj != null) {
		        		CloudInstance instance = new CloudInstance();
		        		instance.setId(lb.getId());
		        		// The name is the domain of the first origin, and it is reused below as
		        		// the public IP entry.
		        		instance.setName(lb.getOrigins().getItems().get(0).getDomainName());
		        		
		        		String status = lb.getStatus();
		        		
		        		// Status is set to 22 only for a distribution whose status is "deployed"
		        		// in any case; any other status leaves the default from the no-argument
		        		// constructor.
		        		if (status.equalsIgnoreCase("deployed")) {
		        			instance.setStatus(22);
		        		}

				        Properties info = new Properties();
						setProperty(INFO_PROP_INSTANCE_TYPE, CLOUD_FRONT_SERVICE_TYPE, info);
						setProperty(INFO_PROP_PLATFORM, "Cloud Front", info);
						setProperty(INFO_PROP_EC2_END_POINT, "All", info);
						setProperty(INFO_SERVICE_TYPE, CLOUD_FRONT_SERVICE_TYPE, info);
						setProperty(INFO_SYSTEM_KEY, "aws_cloudFront", info);
						setProperty(INFO_PROP_PUBLIC_IP, instance.getName(), info);
						
						
				        // The path starts with the "Distribution" key that buildFrontCloud adds,
				        // then follows the SDK result's serialized fields down to the logging
				        // block.
				        JSONObject s3Obj = getJSONObjectFromPath(obj, "Distribution->distribution->distributionConfig->logging");

				        if (s3Obj != null && s3Obj.containsKey("enabled") && s3Obj.get("enabled").toString().equalsIgnoreCase("true")) {
				        	
				        	// Log files are matched by the
				        	// "{string}.{date,yyyy-MM-dd}-{string}.gz" pattern under the logging
				        	// bucket and prefix.
				        	addSystemInfoJSON(info, instance, "aws_cloudFront", "aws_cloudFront_access", 
				        			(String) s3Obj.get("bucket"),
				        			(String) s3Obj.get("prefix"), 
				        			"{string}.{date,yyyy-MM-dd}-{string}.gz");
				        	
				        	instance.setInformations(info);
				        	
				        	if (cloudScriptInfo != null) {
				        		instance = updateCloudInstance(instance, new Object[] {lb}, "updateCloudFrontInstance");
				        	}
				        	
				        	instances.add(instance);
				        }
		        		

		        	}
		        }
	        }
			
			return instances;
		
		} catch (Exception e) {
			throw new CloudException(
					"Failed to retrieve the instances " + e.getMessage(), e);
		}
	}	   

	/**
	 * Returns one entry per bucket with logging enabled. The logged bucket is the entry itself,
	 * while the files path points at the destination bucket and prefix from its logging
	 * configuration.
	 */
	@SuppressWarnings("unchecked")
	private Collection<CloudInstance> getS3Instances()
			throws CloudException {

		ArrayList<CloudInstance> instances = new ArrayList<CloudInstance>(); 
		try {
	        List<Bucket> list = s3.listBuckets();
	        if (list != null) {

		        for (int i = 0; i < list.size(); i++) {
		        	
		        	Bucket bucket = list.get(i);

			        // One extra request per bucket, made for every bucket that is listed.
			        BucketLoggingConfiguration logConfig = s3.getBucketLoggingConfiguration(bucket.getName());

			        if (logConfig != null && logConfig.isLoggingEnabled()) {
			        	// The serialized bucket is only a gate; a bucket Jackson cannot serialize
			        	// is skipped.
			        	JSONObject obj = parseObject(bucket);
			        	
			        	if (obj != null) {
			        		CloudInstance instance = new CloudInstance();
			        		instance.setId(bucket.getName());
			        		instance.setName(bucket.getName());
			        		instance.setStatus(22);
	
					        Properties info = new Properties();
							setProperty(INFO_PROP_INSTANCE_TYPE, S3_SERVICE_TYPE, info);
							setProperty(INFO_PROP_PLATFORM, "S3 Bucket", info);
							setProperty(INFO_PROP_EC2_END_POINT, "All", info);
							setProperty(INFO_SERVICE_TYPE, S3_SERVICE_TYPE, info);
							setProperty(INFO_SYSTEM_KEY, "aws_s3", info);
							setProperty(INFO_PROP_PUBLIC_IP, instance.getName(), info);
							
							// The files path is built from the logging destination, for example
							// destination "audit" and prefix "s3/" give "/audit/s3/{string}".
							addSystemInfoJSON(info, instance, "aws_s3", "aws_s3_access", 
				        			logConfig.getDestinationBucketName(),
				        			logConfig.getLogFilePrefix(), 
				        			"{string}");
					        
	
					        instance.setInformations(info);
					        
					        if (cloudScriptInfo != null) {
				        		instance = updateCloudInstance(instance, new Object[] {bucket, logConfig}, "updateS3Instance");
				        	}
					        
					        instances.add(instance);
			        	}
			        }
		        }
	        }
			
			return instances;
		
		} catch (Exception e) {
			throw new CloudException(
					"Failed to retrieve the instances " + e.getMessage(), e);
		}
	}	  
	
	/**
	 * Walks nested JSON objects by keys separated by "->". For example, "a->b" on
	 * {"a":{"b":{"x":1}}} gives {"x":1}, and a missing key at any step gives null.
	 */
	protected JSONObject getJSONObjectFromPath(JSONObject obj, String path) {
		
		String arr[] = path.split("->");
		
		for (int i= 0; i < arr.length; i++)
		{
			String string = arr[i];
			
			// A non-object value on the way throws ClassCastException, which the callers turn into
			// a CloudException.
			obj = (JSONObject) obj.get(string);
			if (obj == null) {
				return null;
			}
		}
		
		return obj;
	}
	
	
	/**
	 * Stores under systemInfo a JSON text describing one S3-backed log of this instance: the
	 * system id, an account object, and a single log entry with its ids, tree path and files path.
	 * Callers set INFO_SERVICE_TYPE and INFO_PROP_PLATFORM first, because both are read here; a
	 * missing one appears as "null" in the text.
	 */
	protected void addSystemInfoJSON(Properties info, CloudInstance instance, String systemId, String systemLogId,
			String bucket, String prefix, String logName) {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put( "systemId" , systemId);
      
      JSONObject s3Obj = new JSONObject();
      s3Obj.put( "type" , "s3");	
      s3Obj.put( "id" , "[XPLG_AWS_ACC_ID]_s3");	
      s3Obj.put( "name" , "[XPLG_AWS_ACC_NAME]_s3");		        		        	

      jsonObj.put( "account" , s3Obj);	
      
      JSONArray arr = new JSONArray();
      JSONObject logObj = new JSONObject();
      
      // The log id joins the service type and the instance id, for example "S3_mybucket".
      logObj.put( "logId" , info.get(INFO_SERVICE_TYPE) + "_" + instance.getId());	
  		logObj.put( "accountId" , "[XPLG_AWS_ACC_ID]_s3");	
  		logObj.put( "logPath" , "Root->[XPLG_AWS_ACC_NAME]->" + info.getProperty(INFO_PROP_PLATFORM) + "->" + instance.getName());	
  		logObj.put( "systemLogId" , systemLogId);	
  		
  		// A slash is added after the bucket and after a non-empty prefix unless one is already
  		// there. For example, bucket "b" and prefix "p" give "/b/p/" plus logName, while a null
  		// prefix gives "/b/" plus logName; bucket must be non-null.
  		String filesPath = "/" + bucket + ((bucket.endsWith("/")) ? "" : "/") + ((prefix == null || prefix.isEmpty()) ? "" : prefix + ((prefix.endsWith("/")) ? "" : "/")) + logName;				        			        
  		logObj.put( "filesPath" , filesPath);	
  		arr.add(logObj);		
  		
      jsonObj.put( "logs" , arr);
      
      // The whole object is kept as a JSON string inside the Properties.
      info.setProperty(INFO_SYSTEM_INFO, jsonObj.toJSONString());
	}

	/**
	 * Properties cannot hold a null value, so a null value is skipped and the key is simply left
	 * unset.
	 */
	private void setProperty(String key, String value, Properties props) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	// Maps the low byte of the EC2 state code to a CloudInstance status value.
	private int fromAmazonState(final InstanceState state) {
		int code = state.getCode();

		// For example, code 272 masks to 16, which is RUNNING and gives 2. Codes whose low byte is
		// above 127 become negative bytes and match no case.
		byte key = (byte) (code & 0xff);

		switch (key) {
		case RUNNING:
			return 2;

		case PENDING:
			return 3;

		case STOPPING:
			return 6;

		case STOPPED:
			return 1;
			
		case TERMINATED:
			return 5;

		case SHUTTING_DOWN:
			return 4;
		}

		// Any other code yields 0.
		return 0;
	}
	
	public CloudLogAdapter getLogAdapter(String logId,
			Properties adapterInformation) throws CloudException {
		throw new UnsupportedOperationException();
	}	

	public CloudMetrics getApplicationMetrics(String applicationId)
			throws CloudException {
		throw new UnsupportedOperationException();
	}

  /**
   * Returns the seven EC2 metric types and then the four load-balancer metric types, each tagged
   * with its CloudWatch namespace so getMetrics can build the request. Unlike
   * getInstanceMetricTypes, it does not check the connection.
   */
  public List<CloudMetric> getEnvironmentMetricTypes() throws CloudException {
    List<CloudMetric> cloudMetrics = new ArrayList<CloudMetric>();

		for (int i = 0; i < EC2_METRIC_TYPES.length; i++) {
			Properties additionalInfo = new Properties();
			
			additionalInfo.setProperty(PROP_METRIC_NAMESPACE, CLOUD_WATCH_NAMESPACE_AWS_EC2);
			
			cloudMetrics.add(new CloudMetric(EC2_METRIC_TYPES[i], additionalInfo));
		}
		
		for (int i = 0; i < LOAD_BALANCING_METRIC_TYPES.length; i++) {
			Properties additionalInfo = new Properties();
			
			additionalInfo.setProperty(PROP_METRIC_NAMESPACE, CLOUD_WATCH_NAMESPACE_AWS_ELB);
			
			cloudMetrics.add(new CloudMetric(LOAD_BALANCING_METRIC_TYPES[i], additionalInfo));
		}

		return cloudMetrics;
	}
	
  /**
   * Queries each region's monitoring endpoint without an instance dimension and merges the
   * results. The region count comes from REGIONS_EC2 while the endpoints come from
   * REGIONS_MONITORING.
   */
  public CloudMetrics getEnvironmentMetrics(List<CloudMetric> metricTypes, Date startTime, Date endTime, int period)
			throws CloudException {
    
    CloudMetrics cloudMetrics = new CloudMetrics();
    Properties measurements = new Properties();
    
    for (int i = 0; i < REGIONS_EC2.length; i++) {
    	// The keys include the endpoint, such as "CPUUtilization_" plus the endpoint, so regions
    	// do not overwrite one another in putAll.
    	measurements.putAll(getMetrics( metricTypes,  startTime,  endTime,  period, REGIONS_MONITORING[i] , null));
    }
    
    cloudMetrics.setMeasurements(measurements);
    
    return cloudMetrics;
	}

	/**
	 * Offers only the EC2 types, since the statistics are filtered by the InstanceId dimension.
	 */
	public List<CloudMetric> getInstanceMetricTypes(CloudInstance instance) throws CloudException {
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}
		
		List<CloudMetric> cloudMetrics = new ArrayList<CloudMetric>();

		for (int i = 0; i < EC2_METRIC_TYPES.length; i++) {
			Properties additionalInfo = new Properties();
			
			additionalInfo.setProperty(PROP_METRIC_NAMESPACE, CLOUD_WATCH_NAMESPACE_AWS_EC2);
			
			cloudMetrics.add(new CloudMetric(EC2_METRIC_TYPES[i], additionalInfo));
		}
		
		return cloudMetrics;
	}
	
	public CloudMetrics getInstanceMetrics(CloudInstance instance,
			List<CloudMetric> metricTypes, Date startTime, Date endTime,
			int period) throws CloudException {
		
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}
		
		if (instance == null) {
			throw new CloudException("Instance cannot be null.");
		}
		
		CloudMetrics cloudMetrics = new CloudMetrics();
    // The monitoring endpoint comes from the instance's stored info, so the instance must have
    // come from processInstances.
    cloudMetrics.setMeasurements(
    		getMetrics( metricTypes,  startTime,  endTime,  period, instance.getInformations().getProperty(INFO_PROP_MONITORING_END_POINT), instance.getId()));
		
    return cloudMetrics;
	}

	/**
	 * Returns a map from key to samples, where samples map each datapoint timestamp to its
	 * "Average" and "Maximum" values. With an instance id the key is the bare metric name,
	 * otherwise metric name plus "_" plus endpoint.
	 */
	private Map<String, Object> getMetrics(List<CloudMetric> metricTypes,
			Date startTime, Date endTime, int period, String endpoint, String instanceId)
			throws CloudException {

		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}

		// The defaults apply only when both times are null and period is negative: the last hour
		// ending now, with period 3600 seconds and so at most one datapoint per statistic.
		if (startTime == null && endTime == null && period < 0) {
			endTime = Calendar.getInstance().getTime();
			startTime = new Date(endTime.getTime() - 60 * 60 * 1000L);
			period = 60 * 60;

		} else if (!(startTime != null && endTime != null && period >= 0)) {
			throw new CloudException(
					"Either start time and end time are both null and period is -1, or all 3 must have valid values.");

		} else if (startTime.getTime() >= endTime.getTime()) {
			throw new CloudException(
					"Start time cannot be greater than or equal to end time.");
		}

		try {
			Map<String, Object> measurements = new HashMap<String, Object>();

			Collection<Dimension> dimensions = new ArrayList<Dimension>();

			// The same single-element dimension list is reused for every metric request.
			if (instanceId != null) {
				Dimension dimension = new Dimension();
				dimension.setName(INSTANCE_ID);
				dimension.setValue(instanceId);
				dimensions.add(dimension);
			}

			for (CloudMetric metricType : metricTypes) {
				
				GetMetricStatisticsRequest req = new GetMetricStatisticsRequest();
				req.setMetricName(metricType.getMetricType());
				req.setEndTime(endTime);
				req.setStartTime(startTime);
				req.setPeriod(period);
				req.setNamespace(metricType.getAdditionalInfo().getProperty(PROP_METRIC_NAMESPACE));

				String keyName = metricType.getMetricType() + "_" + endpoint;
				if (instanceId != null) {
					req.setDimensions(dimensions);
					keyName = metricType.getMetricType();
				}

				ArrayList<String> statistics = new ArrayList<String>();
				statistics.add(AWS_STATS_METRIC_AVERAGE);
				statistics.add(AWS_STATS_METRIC_MAX);
				req.setStatistics(statistics);

        GetMetricStatisticsResult metricStatisticsResult = null;
        // setEndpoint and the request share the lock so that concurrent region queries cannot swap
        // endpoints between them.
        synchronized (cloudWatchLock) {
          cloudWatch.setEndpoint(endpoint);
          metricStatisticsResult = cloudWatch.getMetricStatistics(req);
        }
				
				List<Datapoint> dataPoints = metricStatisticsResult.getDatapoints();

				// Datapoints with the same timestamp overwrite one another in this map.
				Map<Date, Map<String, Double>> samples = new HashMap<Date, Map<String, Double>>();
				for (Datapoint datapoint : dataPoints) {
					Map<String, Double> measurementsMapForDate = new HashMap<String, Double>();
					measurementsMapForDate.put(AWS_STATS_METRIC_AVERAGE,
							datapoint.getAverage());
					measurementsMapForDate.put(AWS_STATS_METRIC_MAX,
							datapoint.getMaximum());
					samples.put(datapoint.getTimestamp(),
							measurementsMapForDate);
				}

				// Metrics with no datapoints are left out, so callers must allow for missing keys.
				if (!samples.isEmpty()) {
					measurements.put(keyName, samples);
				}
			}

			return measurements;
		} catch (Exception e) {
			throw new CloudException("Failed to get metrics.", e);
		}
	}


	/**
	 * Each shutdown has its own try so that one failure, or a null client in dummy mode, does not
	 * skip the rest. connect may be called again afterwards.
	 */
	public synchronized void close() {
		isConnected = false;

		try {
			ec2.shutdown();
		} catch (Throwable t) {}
		
		try {
			awsElasticBeanstalk.shutdown();
		} catch (Throwable t) {}
		
		try {
			cloudWatch.shutdown();
		} catch (Throwable t) {}
		
		try {
			elasticLoadBalancing.shutdown();
		} catch (Throwable t) {}

		try {
			cloudFrontClient.shutdown();
		} catch (Throwable t) {}

		try {
			s3.shutdown();
		} catch (Throwable t) {}
		
		// The credentials are cleared only after the clients are shut down.
		awsAccessKeyId = null;
		awsSecretKey = null;
	}

	/**
	 * The account name reported here is the access key id passed to connect.
	 */
	public Properties getInfo() throws CloudException {
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}
		Properties props = new Properties();
		props.setProperty("accountName", awsAccessKeyId);
		props.setProperty("DriverName", ZALMERIO_AMAZON_AWS_DRIVER);
		props.setProperty("DriverVersion", ZALMERIO_AMAZON_AWS_DRIVER_VERSION);
		return props;
	}

	public CloudLogDetails[] getLogList(String applicationInternalId)
			throws CloudException {
		throw new UnsupportedOperationException();
	}

	public void maintenance(Properties properties) throws CloudException {
		throw new UnsupportedOperationException();
	}
	

	public String buildEnvInfo(String jsonReq) throws CloudException {
		
		if (!isConnected) {
			throw new CloudException("Connection was closed for this client.");
		}
		
    JSONObject result = new JSONObject();
    JSONObject reqObj = new JSONObject();
		
		// The result has "ec2" holding the load-balancer array and a sibling "frontClouds" array,
		// because buildEC2 writes the front clouds into the parent; the jsonReq argument is not
		// read.
		buildEC2(reqObj, result);
		
		ObjectMapper mapper = new ObjectMapper();
		CloudInstance instance = null;
		
		try {
			instance = mapper.readValue("{\"informations\" : {\"key\" : \"test\"}}", CloudInstance.class);
		
		} catch (Exception e){
			
		}
		
		System.out.println("instance = " + instance);
		
		
		
		return result.toJSONString();
		
	}
	
	/**
	 * Writes "ec2" to the parent, holding "loadBalancers", and writes "frontClouds" directly to
	 * the parent beside it.
	 */
	public void buildEC2(JSONObject req, JSONObject parent) throws CloudException {
		
		JSONObject result = new JSONObject();
		buildLoadBalancers(req, result);
		buildFrontClouds(req, parent);
		
		parent.put("ec2", result);
	}
	
	/**
	 * Builds the JSON of every load balancer in every load-balancing region; load balancers whose
	 * build fails are left out. SDK errors are not wrapped here.
	 */
	public void buildLoadBalancers(JSONObject req, JSONObject parent) throws CloudException {
		
		JSONArray jsonResult = new JSONArray();
		
		// The lock is held across the loop because buildLoadBalancer uses the endpoint set on the
		// shared client here.
		synchronized (elasticLoadBalancingLock) {
		for (int j = 0; j < REGIONS_ELB.length; j++) {
			elasticLoadBalancing.setEndpoint(REGIONS_ELB[j]);			
			DescribeLoadBalancersResult result = elasticLoadBalancing.describeLoadBalancers();

			List<com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription> list = result.getLoadBalancerDescriptions();

			if (list != null) {
				
				for (int i = 0; i < list.size(); i++) {
					com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription lb = list.get(i);
						
					JSONObject lbObject = buildLoadBalancer(lb);

					if (lbObject != null) {
						jsonResult.add(lbObject);
					}
				}
			}
		}
		}
      
        parent.put("loadBalancers", jsonResult);
    }

	/**
	 * Returns {"description": ..., "attributes": ...}, or null when the description is empty or
	 * any step fails. The caller must hold elasticLoadBalancingLock and have set the endpoint,
	 * because the attribute request goes to whatever endpoint the shared client holds.
	 */
	public JSONObject buildLoadBalancer (com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription lbd) throws CloudException {

        JSONObject lbObject = new JSONObject();
      
        String str = lbd.toString().trim();
      
        try {
      	  // An empty toString text is treated as nothing to describe.
      	  if (str.length() == 0) {
      		  return null;
      	  }
      	  
      	  JSONObject obj;
      	  
      	  obj = parseObject(lbd);
      	  
      	  if (obj != null) {
      		  lbObject.put("description", obj);
      	  }

      	  DescribeLoadBalancerAttributesRequest req1 = new DescribeLoadBalancerAttributesRequest();
      	  req1.setLoadBalancerName(lbd.getLoadBalancerName());

      	  // Uses the caller's current endpoint; see the rule on this method.
      	  DescribeLoadBalancerAttributesResult r = elasticLoadBalancing.describeLoadBalancerAttributes(req1);
      	  if (r != null) {
	          	obj = parseObject(r);
	          	
	          	if (obj != null) {
	          		lbObject.put("attributes", obj);
	          	}
      	  }
      	  
      	  return lbObject;
      	  
        } catch (Exception e) {
      	  // Failures are logged and give null, so callers skip this load balancer instead of
      	  // aborting the listing.
      	  logger.error ("Failed to build load balancer " + str, e);
      	  return null;
        }
    }	
	
	/**
	 * Fetches the distribution list and adds each distribution's JSON to "frontClouds";
	 * distributions whose build fails are left out.
	 */
	public void buildFrontClouds(JSONObject req, JSONObject parent) throws CloudException {
		
		JSONArray jsonResult = new JSONArray();
    	
    	String regionsElasticLoadBalancing = "elasticloadbalancing.us-east-1.amazonaws.com";
    	
		// The local array has exactly one element, so the loop fetches the distribution list once;
		// this local name hides the static REGIONS_ELB inside this method.
		String[] REGIONS_ELB = regionsElasticLoadBalancing.split(",");
		
		for (int j = 0; j < REGIONS_ELB.length; j++) {
			ListDistributionsRequest req1 = new ListDistributionsRequest() ;
	        
	        ListDistributionsResult result = cloudFrontClient.listDistributions(req1);
	        List<DistributionSummary> list = result.getDistributionList().getItems();
	        if (list != null) {

		        for (int i = 0; i < list.size(); i++) {
		        	DistributionSummary lb = list.get(i);
		        	
		        	JSONObject obj = buildFrontCloud(lb);
		        	
		        	if (obj != null) {
		        		jsonResult.add(obj);
		        	}
		        }
	        }
		}
        
        parent.put("frontClouds", jsonResult);
    }

	/**
	 * Returns {"summary": ..., "Distribution": ...} for one distribution, making one
	 * getDistribution request, or null if any step throws.
	 */
	public JSONObject buildFrontCloud (DistributionSummary ds) throws CloudException {

    	JSONObject lbObject = new JSONObject();
    
		try {
			  JSONObject obj = parseObject(ds);
			  if (obj != null) {
				  lbObject.put("summary", obj);
			  }

		      GetDistributionRequest req1 = new GetDistributionRequest();
		      req1.setId(ds.getId());

		      // Runs once per distribution in addition to the list request.
		      GetDistributionResult r = cloudFrontClient.getDistribution(req1);
		      
		      if (r != null) {
		    	  obj = parseObject(r);
		    	  
		    	  if (obj != null) {
		    		  lbObject.put("Distribution", obj);
		    	  }
		      }
		      
		      return lbObject;
      	  
      } catch (Exception e) {
      	logger.error ("Failed to build load balancer " + ds, e);
      	return null;
      }
    }	

    /**
     * Turns any object into a json-simple JSONObject by writing it with Jackson and parsing the
     * text back. A top-level array is wrapped, for example [1,2] becomes {"arr":[1,2]}; scalars
     * and failures give null.
     */
    protected JSONObject parseObject (Object obj) {
		ObjectMapper mapper = new ObjectMapper();
		try {

			String jsonInString = mapper.writeValueAsString(obj);
			
			if (jsonInString != null && jsonInString.length() > 0) {
				JSONParser parser = new JSONParser();
				Object o = parser.parse(jsonInString);
				
				if (o instanceof JSONObject) {
					return (JSONObject) o;
				} else if (o instanceof JSONArray) {
					  
					JSONObject json = new JSONObject();
					json.put("arr", o);
					return json;
				}
				
				return null;

			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return null;
    }	
	
	/**
	 * Converts the JSON text into an instance of cls with Jackson; a failure is logged and gives
	 * null, which callers treat as "no object".
	 */
	protected Object readObject(JSONObject obj, Class cls) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue (obj.toJSONString(), cls);
		} catch (Exception e) {
			logger.error ("Failed to read object from javascript " + obj, e);
			return null;
		}
	}
}
