// Stand-in for AWS IAM: a small server for the IAM Query API calls IamManagementClient makes
// (GetUser, CreateRole, CreatePolicy, Attach/DetachRolePolicy, CreateUser, Attach/DetachUserPolicy,
// CreateAccessKey, DeletePolicy, DeleteRole). Users, access keys, roles, policies and attachments are
// kept in memory; the caller is known by the access key in its request signature. No AWS service is
// contacted.
//
//   java stubs/IamStandIn.java <port> <accessKey>:<userName> ...     (account 123456789012)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle decodes each form-encoded body, finds the caller from the access key in the Authorization
 * header, and passes the Action to Dispatch. Dispatch is synchronized because every entity lives
 * in shared static collections. Attachments are stored as strings such as role/name=arn, which the
 * two delete cases scan for conflicts.
 */
public class IamStandIn
{
	static final String ACCOUNT = "123456789012";
	static final Map<String, String> accessKeys = new HashMap<>();
	static final Set<String> users = new HashSet<>();
	static final Set<String> roles = new HashSet<>();
	static final Map<String, String> policies = new HashMap<>();
	static final Set<String> attachments = new HashSet<>();

	public static void main(String[] args) throws Exception
	{
		for(int i = 1; i < args.length; i++)
		{
			String[] keyAndUser = args[i].split(":", 2);
			accessKeys.put(keyAndUser[0], keyAndUser[1]);
			users.add(keyAndUser[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", IamStandIn::Handle);
		server.start();
		System.out.println("IAM stand-in listening on 127.0.0.1:" + args[0]);
	}

	static void Handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		// Only the key ID is read and the signature is never verified, unlike IAM, which rejects a
		// request whose SigV4 signature does not match.
		Matcher credential = Pattern.compile("Credential=([^/]+)/").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		String caller = credential.find() ? accessKeys.get(credential.group(1)) : null;
		String[] reply = caller == null ? Error(403, "InvalidClientTokenId", "The security token included in the request is invalid.")
			: Dispatch(form.getOrDefault("Action", ""), form, caller);
		byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static synchronized String[] Dispatch(String action, Map<String, String> form, String caller)
	{
		switch(action)
		{
			case "GetUser":
			{
				String userName = form.getOrDefault("UserName", caller);
				return users.contains(userName) ? Ok(action, User(userName)) : NoSuchEntity("user", userName);
			}
			case "CreateUser":
			{
				String userName = form.get("UserName");
				if(!users.add(userName))
				{
					return Error(409, "EntityAlreadyExists", "User with name " + userName + " already exists.");
				}
				return Ok(action, User(userName));
			}
			case "CreateRole":
			{
				String roleName = form.get("RoleName");
				if(!IsPolicyDocument(form.get("AssumeRolePolicyDocument")))
				{
					return Error(400, "MalformedPolicyDocument", "The assume role policy document is not valid JSON.");
				}
				if(!roles.add(roleName))
				{
					return Error(409, "EntityAlreadyExists", "Role with name " + roleName + " already exists.");
				}
				return Ok(action, "<Role><Path>/</Path><RoleName>" + roleName + "</RoleName><RoleId>AROA" + Id() + "</RoleId><Arn>arn:aws:iam::"
					+ ACCOUNT + ":role/" + roleName + "</Arn><CreateDate>" + Instant.now() + "</CreateDate></Role>");
			}
			case "CreatePolicy":
			{
				String policyName = form.get("PolicyName");
				String arn = "arn:aws:iam::" + ACCOUNT + ":policy/" + policyName;
				if(!IsPolicyDocument(form.get("PolicyDocument")))
				{
					return Error(400, "MalformedPolicyDocument", "The policy document is not valid JSON.");
				}
				if(policies.containsKey(arn))
				{
					return Error(409, "EntityAlreadyExists", "A policy called " + policyName + " already exists.");
				}
				policies.put(arn, form.get("PolicyDocument"));
				return Ok(action, "<Policy><PolicyName>" + policyName + "</PolicyName><PolicyId>ANPA" + Id() + "</PolicyId><Arn>" + arn
					+ "</Arn><Path>/</Path><DefaultVersionId>v1</DefaultVersionId><AttachmentCount>0</AttachmentCount><IsAttachable>true</IsAttachable><CreateDate>"
					+ Instant.now() + "</CreateDate><UpdateDate>" + Instant.now() + "</UpdateDate></Policy>");
			}
			case "AttachRolePolicy":
			case "AttachUserPolicy":
			case "DetachRolePolicy":
			case "DetachUserPolicy":
			{
				boolean toRole = action.endsWith("RolePolicy");
				String name = toRole ? form.get("RoleName") : form.get("UserName");
				if(!(toRole ? roles : users).contains(name))
				{
					return NoSuchEntity(toRole ? "role" : "user", name);
				}
				if(!policies.containsKey(form.get("PolicyArn")))
				{
					return NoSuchEntity("policy", form.get("PolicyArn"));
				}
				String attachment = (toRole ? "role/" : "user/") + name + "=" + form.get("PolicyArn");
				if(action.startsWith("Attach"))
				{
					attachments.add(attachment);
				}
				else if(!attachments.remove(attachment))
				{
					return NoSuchEntity("attached policy", form.get("PolicyArn"));
				}
				return Empty(action);
			}
			case "DeletePolicy":
			{
				String arn = form.get("PolicyArn");
				if(!policies.containsKey(arn))
				{
					return NoSuchEntity("policy", arn);
				}
				if(attachments.stream().anyMatch(a -> a.endsWith("=" + arn)))
				{
					return Error(409, "DeleteConflict", "Cannot delete a policy attached to entities.");
				}
				policies.remove(arn);
				return Empty(action);
			}
			case "DeleteRole":
			{
				String roleName = form.get("RoleName");
				if(!roles.contains(roleName))
				{
					return NoSuchEntity("role", roleName);
				}
				if(attachments.stream().anyMatch(a -> a.startsWith("role/" + roleName + "=")))
				{
					return Error(409, "DeleteConflict", "Cannot delete entity, must detach all policies first.");
				}
				roles.remove(roleName);
				return Empty(action);
			}
			case "CreateAccessKey":
			{
				String userName = form.getOrDefault("UserName", caller);
				if(!users.contains(userName))
				{
					return NoSuchEntity("user", userName);
				}
				// No per-user key limit is checked, whereas IAM refuses a third access key with
				// LimitExceeded.
				String accessKeyId = "AKIA" + Id().substring(0, 16);
				String secret = UUID.randomUUID().toString().replace("-", "") + Id().substring(0, 8);
				accessKeys.put(accessKeyId, userName);
				return Ok(action, "<AccessKey><UserName>" + userName + "</UserName><AccessKeyId>" + accessKeyId + "</AccessKeyId><Status>Active</Status><SecretAccessKey>"
					+ secret + "</SecretAccessKey><CreateDate>" + Instant.now() + "</CreateDate></AccessKey>");
			}
			default:
				return Error(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	/**
	 * Only a leading brace and a "Statement" key are checked, while IAM parses the JSON and
	 * validates its grammar, so some documents IAM rejects pass here.
	 */
	static boolean IsPolicyDocument(String document)
	{
		return document != null && document.trim().startsWith("{") && document.contains("\"Statement\"");
	}

	/**
	 * A fresh UserId and CreateDate are made on each call, unlike IAM, which returns the user's
	 * stored ones.
	 */
	static String User(String userName)
	{
		return "<User><Path>/</Path><UserName>" + userName + "</UserName><UserId>AIDA" + Id() + "</UserId><Arn>arn:aws:iam::" + ACCOUNT + ":user/"
			+ userName + "</Arn><CreateDate>" + Instant.now() + "</CreateDate></User>";
	}

	static String Id()
	{
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	static String[] Ok(String action, String result)
	{
		return new String[] {"200", "<" + action + "Response xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><" + action + "Result>" + result + "</" + action
			+ "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>"};
	}

	static String[] Empty(String action)
	{
		return new String[] {"200", "<" + action + "Response xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><ResponseMetadata><RequestId>"
			+ UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>"};
	}

	static String[] NoSuchEntity(String kind, String name)
	{
		return Error(404, "NoSuchEntity", "The " + kind + " with name " + name + " cannot be found.");
	}

	static String[] Error(int status, String code, String message)
	{
		return new String[] {String.valueOf(status), "<ErrorResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"><Error><Type>Sender</Type><Code>" + code
			+ "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>"};
	}
}
