// Stand-in for the Backblaze B2 native API: the calls BackblazeB2Api makes through b2-sdk
// (b2_authorize_account, b2_list_buckets, b2_update_bucket). Accounts and buckets are given on the
// command line and kept in memory; a bucket update stores its lifecycle rules and bumps its revision.
//
//   java stubs/B2StandIn.java <port> <accountId>:<applicationKey> <bucketName> ...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class B2StandIn
{
	static class Bucket
	{
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		String name;
		String lifecycleRules = "[]";
		int revision = 1;
	}

	static String accountId;
	static String applicationKey;
	static String apiUrl;
	static final String token = UUID.randomUUID().toString();
	static final Map<String, Bucket> buckets = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception
	{
		String[] account = args[1].split(":", 2);
		accountId = account[0];
		applicationKey = account[1];
		for(int i = 2; i < args.length; i++)
		{
			Bucket bucket = new Bucket();
			bucket.name = args[i];
			buckets.put(bucket.name, bucket);
		}
		apiUrl = "http://127.0.0.1:" + args[0];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", B2StandIn::Handle);
		server.start();
		System.out.println("B2 stand-in listening on " + apiUrl);
	}

	/**
	 * Authorization tokens never expire here, unlike B2, where a token from b2_authorize_account
	 * is valid for at most 24 hours.
	 */
	static void Handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String[] reply;
		synchronized(buckets)
		{
			if(path.endsWith("/b2_authorize_account"))
			{
				String expected = "Basic " + Base64.getEncoder().encodeToString((accountId + ":" + applicationKey).getBytes(StandardCharsets.UTF_8));
				reply = !authorization.equals(expected) ? Error(401, "unauthorized", "invalid application key")
					: new String[] {"200", "{\"accountId\":\"" + accountId + "\",\"authorizationToken\":\"" + token + "\",\"apiUrl\":\"" + apiUrl
						+ "\",\"downloadUrl\":\"" + apiUrl + "\",\"recommendedPartSize\":100000000,\"absoluteMinimumPartSize\":5000000,"
						+ "\"allowed\":{\"capabilities\":[\"listBuckets\",\"writeBuckets\"]},\"s3ApiUrl\":\"" + apiUrl + "\"}"};
			}
			else if(!authorization.equals(token))
			{
				reply = Error(401, "bad_auth_token", "invalid authorization token");
			}
			else if(path.endsWith("/b2_list_buckets"))
			{
				// Only bucketName filters the list; the required accountId and the optional
				// bucketId and bucketTypes filters are ignored, unlike B2.
				String wanted = Value(body, "bucketName");
				StringBuilder list = new StringBuilder();
				for(Bucket bucket : buckets.values())
				{
					if(wanted == null || wanted.equals(bucket.name))
					{
						list.append(list.length() > 0 ? "," : "").append(Json(bucket));
					}
				}
				reply = new String[] {"200", "{\"buckets\":[" + list + "]}"};
			}
			else if(path.endsWith("/b2_update_bucket"))
			{
				reply = Update(body);
			}
			else
			{
				reply = Error(404, "not_found", "unknown API call " + path);
			}
		}
		byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static String[] Update(String body)
	{
		Bucket bucket = null;
		for(Bucket candidate : buckets.values())
		{
			if(candidate.id.equals(Value(body, "bucketId")))
			{
				bucket = candidate;
			}
		}
		if(bucket == null)
		{
			return Error(400, "bad_request", "invalid bucketId");
		}
		Matcher revision = Pattern.compile("\"ifRevisionMatches\"\\s*:\\s*(\\d+)").matcher(body);
		if(revision.find() && Integer.parseInt(revision.group(1)) != bucket.revision)
		{
			return Error(409, "conflict", "ifRevisionMatches is " + revision.group(1) + " but the revision is " + bucket.revision);
		}
		// Lifecycle rules are stored exactly as sent, with no check of their content. The
		// accountId, bucketType, bucketInfo and corsRules fields are ignored, unlike B2, which
		// requires accountId and applies the other fields.
		int rules = body.indexOf("\"lifecycleRules\"");
		if(rules >= 0)
		{
			int start = body.indexOf('[', rules);
			int depth = 0;
			int end = start;
			do
			{
				depth += body.charAt(end) == '[' ? 1 : body.charAt(end) == ']' ? -1 : 0;
				end++;
			}
			while(depth > 0);
			bucket.lifecycleRules = body.substring(start, end);
		}
		bucket.revision++;
		return new String[] {"200", Json(bucket)};
	}

	static String Json(Bucket bucket)
	{
		// The bucket is always reported as allPrivate, with empty bucketInfo and corsRules,
		// whatever an update asked for.
		return "{\"accountId\":\"" + accountId + "\",\"bucketId\":\"" + bucket.id + "\",\"bucketName\":\"" + bucket.name + "\",\"bucketType\":\"allPrivate\","
			+ "\"bucketInfo\":{},\"corsRules\":[],\"lifecycleRules\":" + bucket.lifecycleRules + ",\"options\":[],"
			+ "\"fileLockConfiguration\":{\"isClientAuthorizedToRead\":false},\"defaultServerSideEncryption\":{\"isClientAuthorizedToRead\":false},"
			+ "\"revision\":" + bucket.revision + "}";
	}

	// The string value of a key in a flat JSON request
	static String Value(String json, String key)
	{
		Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	static String[] Error(int status, String code, String message)
	{
		return new String[] {String.valueOf(status), "{\"status\":" + status + ",\"code\":\"" + code + "\",\"message\":\"" + message + "\"}"};
	}
}
