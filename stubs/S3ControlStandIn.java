// Stand-in for AWS S3 Control (S3 Batch Operations): CreateJob and DescribeJob, the calls S3Api
// makes. A job with the S3PutObjectRetention operation reads its CSV manifest (Bucket,Key) from the
// S3 endpoint given, sets the retention of each listed object there, and writes a report of the
// failed tasks under <report prefix>/job-<id>/results/. Jobs are kept in memory.
//
//   java stubs/S3ControlStandIn.java <port> <S3 endpoint, e.g. http://127.0.0.1:9090>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3ControlStandIn
{
	static class Job
	{
		String id = UUID.randomUUID().toString();
		String status = "New";
		String request;
		long total, succeeded, failed;
	}

	static final Map<String, Job> jobs = new HashMap<>();
	static final HttpClient http = HttpClient.newHttpClient();
	static String s3EndPoint;

	public static void main(String[] args) throws Exception
	{
		s3EndPoint = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", S3ControlStandIn::Handle);
		server.start();
		System.out.println("S3 Control stand-in listening on 127.0.0.1:" + args[0]);
	}

	static void Handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		synchronized(jobs)
		{
			if(exchange.getRequestMethod().equals("POST") && path.equals("/v20180820/jobs"))
			{
				// The request is stored without reading the x-amz-account-id header, the client
				// request token, the manifest ETag or the RoleArn, unlike S3 Control, which
				// requires these. ConfirmationRequired is not honoured either.
				Job job = new Job();
				job.request = body;
				jobs.put(job.id, job);
				reply = "<CreateJobResult xmlns=\"http://awss3control.amazonaws.com/doc/2018-08-20/\"><JobId>" + job.id + "</JobId></CreateJobResult>";
			}
			else if(exchange.getRequestMethod().equals("GET") && path.startsWith("/v20180820/jobs/") && jobs.containsKey(path.substring(16)))
			{
				reply = Describe(jobs.get(path.substring(16)));
			}
			else
			{
				status = 404;
				reply = "<ErrorResponse><Error><Code>NoSuchJob</Code><Message>The specified job does not exist.</Message></Error></ErrorResponse>";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// A job runs when it is first described and is complete from then on
	static String Describe(Job job)
	{
		// Jobs advance only when they are described. The first DescribeJob moves a job from New to
		// Active, and the next one runs every task before it replies. S3 Batch Operations advances
		// jobs on its own.
		if(job.status.equals("New"))
		{
			job.status = "Active";
		}
		else if(job.status.equals("Active"))
		{
			Run(job);
		}
		return "<DescribeJobResult xmlns=\"http://awss3control.amazonaws.com/doc/2018-08-20/\"><Job><JobId>" + job.id + "</JobId><Status>" + job.status
			+ "</Status><Priority>1</Priority><ProgressSummary><TotalNumberOfTasks>" + job.total + "</TotalNumberOfTasks><NumberOfTasksSucceeded>"
			+ job.succeeded + "</NumberOfTasksSucceeded><NumberOfTasksFailed>" + job.failed + "</NumberOfTasksFailed></ProgressSummary><Report><Bucket>"
			+ Field(job.request, "Report", "Bucket") + "</Bucket><Format>" + Field(job.request, "Report", "Format") + "</Format><Enabled>true</Enabled><Prefix>"
			+ Field(job.request, "Report", "Prefix") + "</Prefix><ReportScope>" + Field(job.request, "Report", "ReportScope") + "</ReportScope></Report></Job></DescribeJobResult>";
	}

	static void Run(Job job)
	{
		try
		{
			String manifestArn = Field(job.request, "Location", "ObjectArn").substring("arn:aws:s3:::".length());
			// Every job puts object retention, whatever operation the request names.
			String retention = "<Retention xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Mode>" + Field(job.request, "Retention", "Mode")
				+ "</Mode><RetainUntilDate>" + Field(job.request, "Retention", "RetainUntilDate") + "</RetainUntilDate></Retention>";
			StringBuilder report = new StringBuilder();
			for(String line : Send("GET", manifestArn, "", null).body().split("\r?\n"))
			{
				String[] bucketAndKey = line.split(",", 2);
				if(bucketAndKey.length < 2)
				{
					continue;
				}
				job.total++;
				HttpResponse<String> result = Send("PUT", bucketAndKey[0] + "/" + bucketAndKey[1], "?retention", retention);
				if(result.statusCode() / 100 == 2)
				{
					job.succeeded++;
					continue;
				}
				job.failed++;
				Matcher code = Pattern.compile("<Code>([^<]*)</Code>").matcher(result.body());
				report.append(bucketAndKey[0]).append(',').append(bucketAndKey[1]).append(",,failed,").append(code.find() ? code.group(1) : "")
					.append(',').append(result.statusCode()).append(",Error setting the retention of the object\n");
			}
			if(job.failed > 0)
			{
				String reportBucket = Field(job.request, "Report", "Bucket").substring("arn:aws:s3:::".length());
				// Only failed tasks are written, and only when some task failed; ReportScope is
				// ignored. No report manifest.json is written, unlike S3 Batch Operations.
				Send("PUT", reportBucket + "/" + Field(job.request, "Report", "Prefix") + "/job-" + job.id + "/results/" + UUID.randomUUID() + ".csv", "", report.toString());
			}
			job.status = "Complete";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			job.status = "Failed";
		}
	}

	static HttpResponse<String> Send(String method, String bucketAndKey, String query, String body) throws Exception
	{
		String path = "/" + URLEncoder.encode(bucketAndKey, StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "%20");
		// Requests to the S3 endpoint are unsigned, rather than made under the job's role.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(s3EndPoint + path + query));
		if(body == null)
		{
			request.GET();
		}
		else
		{
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			request.header("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)));
			request.method(method, HttpRequest.BodyPublishers.ofByteArray(bytes));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	// The text of <field> inside <element> of a request
	static String Field(String xml, String element, String field)
	{
		Matcher outer = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
		if(!outer.find())
		{
			return "";
		}
		Matcher inner = Pattern.compile("<" + field + ">([^<]*)</" + field + ">").matcher(outer.group(1));
		return inner.find() ? inner.group(1) : "";
	}
}
