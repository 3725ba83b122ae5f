package com.talvovik.Backblaze;

import com.backblaze.b2.client.B2ClientConfig;
import com.backblaze.b2.client.B2StorageClient;
import com.backblaze.b2.client.B2StorageClientFactory;
import com.backblaze.b2.client.exceptions.B2Exception;
import com.backblaze.b2.client.structures.B2Bucket;
import com.backblaze.b2.client.structures.B2LifecycleRule;
import com.backblaze.b2.client.structures.B2UpdateBucketRequest;
import com.backblaze.b2.client.webApiHttpClient.B2StorageHttpClientBuilder;
import com.backblaze.b2.client.webApiHttpClient.HttpClientFactoryImpl;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.SGLogger.SGLogger;

import java.util.Collections;
import java.util.List;

/**
 * Sets a lifecycle rule on one B2 bucket for B2_OBJECT_PREFIX, using the credentials, endpoint,
 * prefix and bucket name given to the constructor.
 */
public class BackblazeB2Api
{
	 String  B2_OBJECT_PREFIX;
	 String  BUCKET_NAME;
	 String ACCOUNT_ID;
	 String APPLICATION_KEY ;
	 String ENDPOINT;
	
	//logger object
	private SGLogger m_log4j;
	public BackblazeB2Api(String AccountId, String ApplicationKey, String Endpoint, String Prefix, String BucketName)
	{
		ACCOUNT_ID=AccountId;
		APPLICATION_KEY=ApplicationKey;
		ENDPOINT=Endpoint;
		B2_OBJECT_PREFIX=Prefix;
		BUCKET_NAME=BucketName;
		// Creates the default "CloudOperations" logger here. SetLoggerObject can replace it later.
		m_log4j=this.GetLoggerObject();
	}
	public void  SetLoggerObject(SGLogger a_log4j)
	{
		m_log4j = a_log4j;
	}
	public SGLogger GetLoggerObject()
	{
		if(m_log4j == null)
			m_log4j = SGLogger.GetLoggerObject("CloudOperations", "");
		return m_log4j;		
	}

	/**
	 * Returns true only when updateBucket completes. Any exception is logged and gives false. The
	 * configuration file is read again on every call.
	 */
	public  boolean createLifecyclePolicy() 
	{
		boolean Status=false;
		
		    m_log4j.info("Lifecycle policy creation  started",new Object[0]);

		    // Build the client configuration
		    final B2ClientConfig.Builder configBuilder = B2ClientConfig.builder(ACCOUNT_ID, APPLICATION_KEY, ENDPOINT);
		    // The configuration may point the client at another B2 API host (ObjectStorage@B2ApiUrl)
		    String b2ApiUrl = new ConfigurationFileParser().parseAndGetSGConfiguration().b2ApiUrl;
		    // b2ApiUrl is "" when the attribute is absent or the file failed to parse. In that
		    // case the client keeps its default host.
		    if(!b2ApiUrl.isEmpty())
		    {
		        configBuilder.setMasterUrl(b2ApiUrl);
		    }
		    final B2ClientConfig config = configBuilder.build();
		    try {
		        // Create a B2 storage client; a configured API host may be reached over plain http
		        final B2StorageClient client = b2ApiUrl.isEmpty()
		                ? B2StorageClientFactory.createDefaultFactory().create(config)
		                : B2StorageHttpClientBuilder.builder(config)
		                        .setHttpClientFactory(HttpClientFactoryImpl.builder().setSupportInsecureHttp(true).build()).build();

		        // Retrieve the target bucket by its name
		        final B2Bucket bucket = client.getBucketOrNullByName(BUCKET_NAME);

		        // Define the lifecycle rule
		        final B2LifecycleRule lifecycleRule = B2LifecycleRule.builder(B2_OBJECT_PREFIX)
		                .setDaysFromHidingToDeleting(1) // Delete hidden files 1 day after hiding
		                .build();

		        // Create a B2UpdateBucketRequest with the lifecycle rule
		        final List<B2LifecycleRule> rules = Collections.singletonList(lifecycleRule);
		        // bucket is null when no bucket has BUCKET_NAME. The rule list sent to the bucket
		        // holds only this one rule.
		        final B2UpdateBucketRequest updateRequest = B2UpdateBucketRequest.builder(bucket)
		                .setLifecycleRules(rules)
		                .build();

		        // Update the bucket with the lifecycle rule
		        client.updateBucket(updateRequest);

		        // Set only after updateBucket has returned.
		        Status=true;
		    } catch (B2Exception e) {
		        // Handle Backblaze B2 related exceptions
		    	m_log4j.info("Error interacting with Backblaze B2: " + e.getMessage(),new Object[0]);
		        e.printStackTrace();
		    } catch (Exception e) {
		        // Handle other exceptions
		    	m_log4j.info("Unexpected error: " + e.getMessage(),new Object[0]);
		        e.printStackTrace();
		    }
		    m_log4j.info("Lifecycle policy creation  done", new Object[0]);
		    return Status;
		
	}



}
