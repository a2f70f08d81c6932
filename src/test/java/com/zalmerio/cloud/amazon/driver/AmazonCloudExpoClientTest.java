/*
 * Starts AwsStandIn on an inventory written as JSON and loads the amazon driver through
 * DriverLoader, pointing one region's service endpoints at it. It then checks what comes back
 * through the driver. EC2 instances, load balancers, distributions and logging buckets arrive as
 * cloud instances carrying log-path templates. Beanstalk applications arrive with their
 * environments, and metric samples are filtered by time range. The AwsStandIn is stopped after
 * each test.
 */
package com.zalmerio.cloud.amazon.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.cloud.common.CloudApplication;
import com.zalmerio.cloud.common.CloudExpoClient;
import com.zalmerio.cloud.common.CloudInstance;
import com.zalmerio.cloud.common.DriverLoader;
import com.zalmerio.cloud.standin.AwsStandIn;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmazonCloudExpoClientTest {

	/**
	 * Single quotes become double quotes before parsing. Bucket plain has no logging block, and
	 * lb2 lists no instances.
	 */
	private static final String DATA = "{"
			+ "'instances':[{'id':'i-1','name':'web-1','state':16,'type':'t3.micro','zone':'us-east-1a','imageId':'ami-1','tags':{'env':'prod'}}],"
			+ "'images':[{'id':'ami-1','name':'linux'}],"
			+ "'loadBalancers':[{'name':'lb1','dnsName':'lb1.example','zoneId':'Z1','instances':['i-1'],'accessLog':{'enabled':true,'bucket':'elb-logs'}},"
			+ "{'name':'lb2','dnsName':'lb2.example','zoneId':'Z1','instances':[],'accessLog':{'enabled':true,'bucket':'elb-logs'}}],"
			+ "'applications':[{'name':'shop','templates':['base']}],"
			+ "'environments':[{'id':'e-1','name':'shop-prod','application':'shop','loadBalancer':'lb1','status':'Ready','health':'Green'}],"
			+ "'distributions':[{'id':'E1','domainName':'d1.cloudfront.example','origin':'shop.example','status':'Deployed','logging':{'enabled':true,'bucket':'cf-logs','prefix':'cdn'}}],"
			+ "'buckets':[{'name':'data','logging':{'bucket':'logs','prefix':'data/'}},{'name':'plain'}],"
			+ "'metrics':[{'namespace':'AWS/EC2','name':'CPUUtilization','instanceId':'i-1','datapoints':[{'timestamp':1700000000,'average':12.5,'maximum':40}]},"
			+ "{'namespace':'AWS/ELB','name':'Latency','datapoints':[{'timestamp':1700000000,'average':0.2,'maximum':0.9}]}]"
			+ "}";

	/**
	 * A fresh directory per test for the driver's settings.
	 */
	@TempDir
	Path settings;

	private AwsStandIn aws;

	@AfterEach
	void stop() {
		aws.stop();
	}

	@Test
	void inventoryLogPathsAndMetricsOfTheStandInComeBackThroughTheDriver() throws Exception {
		aws = new AwsStandIn(new ObjectMapper().readTree(DATA.replace('\'', '"')));
		aws.start(0);
		String ep = aws.getEndpoint();
		// One region named Local, with every regional and global service URL set to the same
		// endpoint.
		CloudExpoClient client = DriverLoader.newDriver(settings, "amazon", "regions.names=Local\n"
				+ "regions.ec2=" + ep + "\nregions.elasticloadbalancing=" + ep + "\nregions.monitoring=" + ep
				+ "\nregions.elasticbeanstalk=" + ep + "\nconnect.ec2.endpoint=" + ep + "\ncloudfront.endpoint=" + ep
				+ "\ns3.endpoint=" + ep + "\n", "com.zalmerio.cloud.amazon.driver.AmazonCloudExpoClient");
		Properties login = new Properties();
		login.setProperty("awsAccessKeyId", "AKIDLOCAL");
		login.setProperty("awsSecretKey", "secret");
		client.connect(login);
		try {
			// Keyed by name; toMap throws on a duplicate name, so the names in DATA must stay
			// distinct.
			Map<String, CloudInstance> instances = Arrays.stream(client.getCloudInstances())
					.collect(Collectors.toMap(CloudInstance::getName, i -> i));
			// The expected names are the EC2 instance, both load balancers, the distribution named
			// by its origin, and bucket data.
			assertEquals(Arrays.asList("data", "lb1", "lb2", "shop.example", "web-1"),
					instances.keySet().stream().sorted().collect(Collectors.toList()), "bucket 'plain' logs nothing");

			CloudInstance web = instances.get("web-1");
			// State 16 in DATA comes back as status 2.
			assertEquals(2, web.getStatus());
			assertEquals("ami-1", web.getInformations().getProperty("imageId"));
			assertEquals("prod", web.getInformations().getProperty("tag_env"));
			// Found through environment e-1, whose load balancer lb1 lists i-1 and whose
			// application is shop.
			assertEquals("shop", web.getInformations().getProperty("applicationName"), "Beanstalk application through the load balancer");
			assertEquals("web-1", client.getCloudInstance(web).getName());

			// Built from the access-log bucket elb-logs and the balancer name, with the varying
			// parts left as {string} placeholders.
			assertEquals("/elb-logs/AWSLogs/{string}/elasticloadbalancing/{string}/{string}/{string}/{string}/{string}_lb1_{string}.log",
					filesPath(instances.get("lb1")));
			assertNotEquals(instances.get("lb1").getId(), instances.get("lb2").getId(), "load balancers of one region");
			// Bucket cf-logs and prefix cdn come from the distribution's logging block.
			assertEquals("/cf-logs/cdn/{string}.{date,yyyy-MM-dd}-{string}.gz", filesPath(instances.get("shop.example")));
			assertEquals("/logs/data/{string}", filesPath(instances.get("data")));

			CloudApplication shop = client.getCloudApplications()[0];
			assertEquals("shop", shop.getName());
			assertEquals("shop-prod", shop.getAdditionalInfoList().get(0).getProperty("EnvName"));

			// The range 1699990000000 to 1700010000000 ms holds the datapoint at 1700000000
			// seconds. It comes back keyed by the Date 1700000000000 ms.
			Map<?, ?> cpu = (Map<?, ?>) client.getInstanceMetrics(web, client.getInstanceMetricTypes(web),
					new Date(1699990000000L), new Date(1700010000000L), 300).getMeasurements().get("CPUUtilization");
			Map<?, ?> sample = (Map<?, ?>) cpu.get(new Date(1700000000000L));
			assertEquals(12.5, sample.get("Average"));
			// Maximum 40 in DATA reads back as the Double 40.0.
			assertEquals(40.0, sample.get("Maximum"));
			assertFalse(client.getInstanceMetrics(web, client.getInstanceMetricTypes(web), new Date(1600000000000L),
					new Date(1600010000000L), 300).getMeasurements().containsKey("CPUUtilization"), "no samples outside the range");
			// The ELB Latency metric has no instance id, so it is reported once per region, keyed
			// by the metric name and the region's endpoint.
			assertEquals(Collections.singleton("Latency_" + ep), client.getEnvironmentMetrics(client.getEnvironmentMetricTypes(),
					new Date(1699990000000L), new Date(1700010000000L), 300).getMeasurements().keySet(), "account-wide metrics per region");
		} finally {
			client.close();
		}
	}

	/**
	 * Parses the instance's systemInfo JSON and returns filesPath of its first logs entry.
	 */
	private static String filesPath(CloudInstance instance) {
		JSONObject info = (JSONObject) JSONValue.parse(instance.getInformations().getProperty("systemInfo"));
		return (String) ((JSONObject) ((java.util.List<?>) info.get("logs")).get(0)).get("filesPath");
	}
}
