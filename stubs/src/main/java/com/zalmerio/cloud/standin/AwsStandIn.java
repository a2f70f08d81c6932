/*
 * Stand-in for Amazon Web Services (EC2, Elastic Load Balancing, Elastic Beanstalk, CloudWatch, CloudFront, S3):
 * a plain HTTP server on loopback answering the calls AmazonCloudExpoClient makes through the AWS SDK v1, in the
 * SDK's wire formats, from the JSON data given to it. Requests are not signed-checked and nothing is commanded.
 * Start: java -cp <classes and jars> com.zalmerio.cloud.standin.AwsStandIn <port> <data.json>
 * Data: {"instances":[{"id","name","state","type","zone","imageId","publicIp","privateIp","keyName","tags":{}}],
 *        "images":[{"id","name","architecture"}],
 *        "loadBalancers":[{"name","dnsName","zoneId","instances":[],"accessLog":{"enabled","bucket","prefix"}}],
 *        "applications":[{"name","description","templates":[]}],
 *        "environments":[{"id","name","application","loadBalancer","status","health"}],
 *        "distributions":[{"id","domainName","origin","status","logging":{"enabled","bucket","prefix"}}],
 *        "buckets":[{"name","logging":{"bucket","prefix"}}],
 *        "metrics":[{"namespace","name","instanceId","datapoints":[{"timestamp"(epoch s),"average","maximum"}]}]}
 */
package com.zalmerio.cloud.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsStandIn extends LoopbackStandIn {

	private static final Logger logger = LogManager.getLogger(AwsStandIn.class);

	private static final String EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private static final String DATE = "2020-01-01T00:00:00.000Z";


	public AwsStandIn(JsonNode data) {
		super(data);
	}

	public static void main(String[] args) throws Exception {
		AwsStandIn standIn = new AwsStandIn(new ObjectMapper().readTree(new File(args[1])));
		standIn.start(Integer.parseInt(args[0]));
		logger.info("AWS stand-in listening on " + standIn.getEndpoint());
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/service/")) {
				cloudWatch(ex, path.substring(path.lastIndexOf('/') + 1), body);
			} else if (path.contains("/distribution")) {
				cloudFront(ex, path);
			} else if (ex.getRequestMethod().equals("POST")) {
				Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
				query(ex, params.get("Action"), params);
			} else {
				s3(ex, path, ex.getRequestURI().getQuery());
			}
		} catch (Exception e) {
			logger.error("AWS stand-in failed on " + ex.getRequestURI(), e);
			send(ex, 500, "application/xml", "<Error><Code>InternalError</Code></Error>".getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- EC2, Elastic Load Balancing and Elastic Beanstalk: query protocol, XML answers

	private void query(HttpExchange ex, String action, Map<String, String> params) throws IOException {
		StringBuilder x = new StringBuilder();
		boolean ec2 = true;
		switch (action) {
		case "DescribeRegions":
			// Only one region is listed in this stub, whatever the account, unlike EC2, which
			// lists every region enabled for it.
			x.append("<regionInfo><item><regionName>us-east-1</regionName><regionEndpoint>ec2.us-east-1.amazonaws.com</regionEndpoint></item></regionInfo>");
			break;
		case "DescribeInstances":
			x.append("<reservationSet>");
			for (JsonNode i : list("instances")) {
				// Filter.N parameters are ignored in this stub, while EC2 applies them.
				if (params.containsKey("InstanceId.1") && !params.containsValue(i.path("id").asText())) {
					continue;
				}
				// Each instance gets a reservation of its own here, while EC2 groups instances
				// launched together under one reservation.
				x.append("<item><reservationId>r-").append(i.path("id").asText()).append("</reservationId><instancesSet><item>");
				el(x, "instanceId", i.path("id").asText());
				el(x, "imageId", text(i, "imageId"));
				// Only the numeric state code is sent, with 16 when the data gives none, unlike
				// EC2, whose instanceState also carries the state name.
				x.append("<instanceState><code>").append(i.path("state").asInt(16)).append("</code></instanceState>");
				el(x, "instanceType", text(i, "type"));
				el(x, "keyName", text(i, "keyName"));
				el(x, "amiLaunchIndex", "0");
				x.append("<placement>");
				el(x, "availabilityZone", text(i, "zone"));
				x.append("</placement><monitoring><state>disabled</state></monitoring>");
				el(x, "ipAddress", text(i, "publicIp"));
				el(x, "privateIpAddress", text(i, "privateIp"));
				// The architecture is fixed here, whereas EC2 reports the architecture of the
				// instance's image.
				el(x, "architecture", "x86_64");
				x.append("<tagSet>");
				if (i.path("name").isTextual()) {
					x.append("<item><key>Name</key><value>").append(esc(i.path("name").asText())).append("</value></item>");
				}
				i.path("tags").fields().forEachRemaining(t -> x.append("<item><key>").append(esc(t.getKey()))
						.append("</key><value>").append(esc(t.getValue().asText())).append("</value></item>"));
				x.append("</tagSet></item></instancesSet></item>");
			}
			x.append("</reservationSet>");
			break;
		case "DescribeImages":
			x.append("<imagesSet>");
			for (JsonNode i : list("images")) {
				if (!params.containsKey("ImageId.1") || params.containsValue(i.path("id").asText())) {
					x.append("<item>");
					el(x, "imageId", i.path("id").asText());
					el(x, "name", text(i, "name"));
					el(x, "architecture", text(i, "architecture"));
					x.append("</item>");
				}
			}
			x.append("</imagesSet>");
			break;
		case "DescribeLoadBalancers":
			ec2 = false;
			x.append("<LoadBalancerDescriptions>");
			// LoadBalancerNames in the request is ignored, so every balancer is listed, while
			// Elastic Load Balancing returns only the named ones.
			for (JsonNode lb : list("loadBalancers")) {
				x.append("<member>");
				el(x, "LoadBalancerName", lb.path("name").asText());
				el(x, "DNSName", text(lb, "dnsName"));
				el(x, "CanonicalHostedZoneNameID", text(lb, "zoneId"));
				x.append("<Instances>");
				lb.path("instances").forEach(id -> x.append("<member><InstanceId>").append(esc(id.asText())).append("</InstanceId></member>"));
				x.append("</Instances></member>");
			}
			x.append("</LoadBalancerDescriptions>");
			break;
		case "DescribeLoadBalancerAttributes":
			ec2 = false;
			JsonNode log = find("loadBalancers", "name", params.get("LoadBalancerName")).path("accessLog");
			x.append("<LoadBalancerAttributes><AccessLog>");
			el(x, "Enabled", String.valueOf(log.path("enabled").asBoolean(false)));
			el(x, "S3BucketName", text(log, "bucket"));
			el(x, "S3BucketPrefix", text(log, "prefix"));
			x.append("</AccessLog></LoadBalancerAttributes>");
			break;
		case "DescribeApplications":
			ec2 = false;
			x.append("<Applications>");
			for (JsonNode app : list("applications")) {
				x.append("<member>");
				el(x, "ApplicationName", app.path("name").asText());
				el(x, "Description", text(app, "description"));
				x.append("<ConfigurationTemplates>");
				app.path("templates").forEach(t -> x.append("<member>").append(esc(t.asText())).append("</member>"));
				x.append("</ConfigurationTemplates></member>");
			}
			x.append("</Applications>");
			break;
		case "DescribeEnvironments":
			ec2 = false;
			x.append("<Environments>");
			// Every environment is returned, and the application and environment filters that
			// Elastic Beanstalk applies are ignored.
			for (JsonNode env : list("environments")) {
				x.append("<member>");
				el(x, "EnvironmentId", env.path("id").asText());
				el(x, "EnvironmentName", text(env, "name"));
				el(x, "ApplicationName", text(env, "application"));
				el(x, "Status", text(env, "status"));
				el(x, "Health", text(env, "health"));
				// Both dates are one fixed value in this stub, not the environment's own creation
				// and update times.
				el(x, "DateCreated", DATE);
				el(x, "DateUpdated", DATE);
				if (env.path("loadBalancer").isTextual()) {
					x.append("<Resources><LoadBalancer><LoadBalancerName>").append(esc(env.path("loadBalancer").asText()))
							.append("</LoadBalancerName></LoadBalancer></Resources>");
				}
				x.append("</member>");
			}
			x.append("</Environments>");
			break;
		default:
			send(ex, 400, "application/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>"
					+ esc(action) + "</Message></Error><RequestId>1</RequestId></ErrorResponse>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String xml = ec2
				? "<" + action + "Response xmlns=\"" + EC2_NS + "\"><requestId>1</requestId>" + x + "</" + action + "Response>"
				: "<" + action + "Response><" + action + "Result>" + x + "</" + action + "Result><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></" + action + "Response>";
		send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	// ---- CloudWatch: RPC v2 CBOR protocol

	private void cloudWatch(HttpExchange ex, String operation, byte[] body) throws IOException {
		ObjectMapper cbor = new ObjectMapper(new CBORFactory());
		if (!operation.equals("GetMetricStatistics")) {
			send(ex, 400, "application/cbor", cbor.writeValueAsBytes(Map.of("__type", "InvalidAction")));
			return;
		}
		JsonNode req = cbor.readTree(body);
		String instanceId = null;
		// Only the InstanceId dimension is matched and any other dimension is ignored, whereas
		// CloudWatch matches the request's whole set of dimensions.
		for (JsonNode d : req.path("Dimensions")) {
			if (d.path("Name").asText().equals("InstanceId")) {
				instanceId = d.path("Value").asText();
			}
		}
		// Period and Statistics are ignored. Each stored datapoint in the half-open range from
		// StartTime to EndTime is returned as it is, with Average and Maximum. CloudWatch instead
		// aggregates the data per period and returns only the requested statistics.
		double start = req.path("StartTime").asDouble();
		double end = req.path("EndTime").asDouble();
		ObjectNode res = cbor.createObjectNode();
		res.put("Label", req.path("MetricName").asText());
		ArrayNode points = res.putArray("Datapoints");
		for (JsonNode m : list("metrics")) {
			if (m.path("namespace").asText().equals(req.path("Namespace").asText())
					&& m.path("name").asText().equals(req.path("MetricName").asText())
					&& (instanceId == null ? !m.has("instanceId") : instanceId.equals(m.path("instanceId").asText()))) {
				for (JsonNode p : m.path("datapoints")) {
					double t = p.path("timestamp").asDouble();
					if (t >= start && t < end) {
						points.addObject().put("Timestamp", t).put("Average", p.path("average").asDouble())
								.put("Maximum", p.path("maximum").asDouble());
					}
				}
			}
		}
		ex.getResponseHeaders().add("smithy-protocol", "rpc-v2-cbor");
		send(ex, 200, "application/cbor", cbor.writeValueAsBytes(res));
	}

	// ---- CloudFront: REST XML

	private void cloudFront(HttpExchange ex, String path) throws IOException {
		StringBuilder x = new StringBuilder();
		String id = path.substring(path.indexOf("/distribution") + "/distribution".length()).replace("/", "");
		if (id.isEmpty()) {
			// The list is never paged here, because MaxItems and IsTruncated are fixed, unlike
			// CloudFront, which pages with Marker.
			x.append("<DistributionList><Marker></Marker><MaxItems>100</MaxItems><IsTruncated>false</IsTruncated><Quantity>")
					.append(list("distributions").size()).append("</Quantity><Items>");
			for (JsonNode d : list("distributions")) {
				x.append("<DistributionSummary>");
				el(x, "Id", d.path("id").asText());
				el(x, "Status", text(d, "status"));
				el(x, "DomainName", text(d, "domainName"));
				x.append("<Origins><Quantity>1</Quantity><Items><Origin><Id>origin</Id>");
				el(x, "DomainName", text(d, "origin"));
				x.append("</Origin></Items></Origins></DistributionSummary>");
			}
			x.append("</Items></DistributionList>");
		} else {
			JsonNode d = find("distributions", "id", id);
			if (d.isMissingNode()) {
				send(ex, 404, "text/xml", "<ErrorResponse><Error><Code>NoSuchDistribution</Code></Error></ErrorResponse>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonNode log = d.path("logging");
			x.append("<Distribution>");
			el(x, "Id", id);
			el(x, "Status", text(d, "status"));
			el(x, "DomainName", text(d, "domainName"));
			x.append("<DistributionConfig><CallerReference>").append(esc(id)).append("</CallerReference><Logging>");
			el(x, "Enabled", String.valueOf(log.path("enabled").asBoolean(false)));
			el(x, "IncludeCookies", "false");
			el(x, "Bucket", text(log, "bucket"));
			el(x, "Prefix", text(log, "prefix"));
			x.append("</Logging><Enabled>true</Enabled></DistributionConfig></Distribution>");
			// A fixed ETag is sent, while CloudFront changes it with each configuration update.
			ex.getResponseHeaders().add("ETag", "E1");
		}
		send(ex, 200, "text/xml", x.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- S3: REST XML, path-style bucket addressing

	private void s3(HttpExchange ex, String path, String query) throws IOException {
		String bucket = path.replace("/", "");
		StringBuilder x = new StringBuilder();
		if (bucket.isEmpty()) {
			x.append("<ListAllMyBucketsResult><Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner><Buckets>");
			for (JsonNode b : list("buckets")) {
				x.append("<Bucket>");
				el(x, "Name", b.path("name").asText());
				el(x, "CreationDate", DATE);
				x.append("</Bucket>");
			}
			x.append("</Buckets></ListAllMyBucketsResult>");
		} else {
			JsonNode b = find("buckets", "name", bucket);
			// The region header is fixed, unlike S3, which reports the bucket's own region.
			ex.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
			if (b.isMissingNode()) {
				send(ex, 404, "application/xml", "<Error><Code>NoSuchBucket</Code></Error>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// A GET without the logging query answers 200 with no body in this stub, where S3
			// would list the bucket's objects.
			if (ex.getRequestMethod().equals("HEAD") || query == null || !query.startsWith("logging")) {
				send(ex, 200, "application/xml", null);
				return;
			}
			x.append("<BucketLoggingStatus>");
			if (b.has("logging")) {
				x.append("<LoggingEnabled>");
				el(x, "TargetBucket", text(b.path("logging"), "bucket"));
				el(x, "TargetPrefix", text(b.path("logging"), "prefix"));
				x.append("</LoggingEnabled>");
			}
			x.append("</BucketLoggingStatus>");
		}
		send(ex, 200, "application/xml", x.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers

	private JsonNode list(String name) {
		return data.path(name);
	}

	private JsonNode find(String list, String key, String value) {
		for (JsonNode n : list(list)) {
			if (n.path(key).asText().equals(value)) {
				return n;
			}
		}
		return data.path(list).path(-1);
	}

	private static String text(JsonNode n, String key) {
		return n.path(key).isValueNode() ? n.path(key).asText() : null;
	}

	private static void el(StringBuilder x, String name, String value) {
		if (value != null) {
			x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.getResponseHeaders().add("x-amzn-RequestId", "1");
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
