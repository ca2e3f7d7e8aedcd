/*
 * Wraps two CMS REST calls over Apache HttpClient. The constructor reads host, port, scheme and
 * credentials from Settings, builds an SSL socket factory from the default trust material, and
 * sets up a Basic auth cache for the target. delete and create each build a fresh client, execute
 * against the target with the shared context, and close both client and response afterwards.
 * delete reports status codes only through logging. create returns whether the CMS accepted the
 * title and copies the returned id and ETag onto it.
 */
package com.dormebex.assetmanager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RestClientUtil {
	
	private final HttpHost target;
	private final CredentialsProvider credsProvider;
	private final SSLConnectionSocketFactory sslsf;
	private final HttpClientContext localContext;
	private static final Logger log = Logger.getLogger(RestClientUtil.class);

	public RestClientUtil() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		//HTTP client setup
		target = new HttpHost(Settings.getString("CMS_REST_HOSTNAME"), Settings.getInteger("CMS_REST_PORT"), Settings.getString("CMS_REST_SCHEME"));
		credsProvider = new BasicCredentialsProvider();
		// The credentials apply only to the configured host and port.
		credsProvider.setCredentials(
				new AuthScope(target.getHostName(), target.getPort()),
				new UsernamePasswordCredentials(Settings.getString("CMS_REST_USER"), Settings.getString("CMS_REST_PASS")));

		SSLContextBuilder builder = new SSLContextBuilder();
		// Only certificates the JVM's trust store vouches for are taken, and the host name is checked.
		builder.loadTrustMaterial(null);
		sslsf = new SSLConnectionSocketFactory(builder.build());

		// Caching a BasicScheme for the target makes the client send Basic credentials with the
		// first request instead of waiting for a 401 challenge.
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(target, basicAuth);
		localContext = HttpClientContext.create();
		localContext.setAuthCache(authCache);
	}

	/**
	 * Deletes a title given by the titleid from the CMS
	 * @param titleId
	 * @throws IOException 
	 */
	public void delete(String titleId) throws IOException {
		// A new client is built for each call, and try-with-resources closes it.
		try (CloseableHttpClient httpclient = client()) {
			//now we can do delete
			HttpDelete httpdelete = new HttpDelete("/services/titles/" + titleId);

			try (CloseableHttpResponse response = httpclient.execute(target, httpdelete, localContext)) {
				log.debug(response.getStatusLine());

				// Only I/O failures propagate. Every status, success or not, only produces a log
				// line.
				switch (response.getStatusLine().getStatusCode()) {
					case 204:
						log.info("Title: " + titleId + " was deleted successfully.");
						break;
					case 401:
						log.warn("UnAuthorized: Please check Username/Password.");
						break;
					case 404:
						log.warn("Title: " + titleId + " already deleted. It was not found.");
						break;
					case 412:
						log.error("Unable to delete Title: " + titleId + ", as there are some pre-conditions that failed. Please check CMS logs.");
						break;
					default:
						log.error("Unable to delete Title: " + titleId + ", Response: " + response.toString());
				}

				// Consumes the entity so the response's resources are released before it closes.
				EntityUtils.consume(response.getEntity());

			}
		}
	}

	/**
	 * Creates the title in the CMS, which updates the live title of the same file instead. The CMS
	 * answers with the title id in the body and its etag, which are set on the title.
	 * @return true when the CMS took the title, false when it refused it
	 * @throws IOException when the CMS cannot be reached
	 */
	public boolean create(Title title, List<NameValuePair> fields) throws IOException {
		try (CloseableHttpClient httpclient = client()) {
			HttpPost httppost = new HttpPost("/services/titles");
			httppost.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));

			try (CloseableHttpResponse response = httpclient.execute(target, httppost, localContext)) {
				log.debug(response.getStatusLine());
				// The body is read before the switch because 200 and 201 use it as the title id
				// and the default case logs it.
				String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

				switch (response.getStatusLine().getStatusCode()) {
					case 200:
					case 201:
						// Surrounding whitespace is trimmed from the body to form the id. The ETag
						// is set only if the header is present.
						title.setTitleId(body.trim());
						Header etag = response.getFirstHeader("ETag");
						if (etag != null) {
							title.setEtag(etag.getValue());
						}
						log.info("Title: " + title.getTitleId() + " was created/updated for " + title.getFile());
						return true;
					case 401:
						log.warn("UnAuthorized: Please check Username/Password.");
						return false;
					default:
						log.error("Unable to create Title for " + title.getFile() + ", Response: " + response.toString() + " " + body);
						return false;
				}
			}
		}
	}

	/**
	 * Sets the credentials provider and SSL factory. The auth cache reaches the request through
	 * localContext at execute time.
	 */
	private CloseableHttpClient client() {
		return HttpClients.custom()
				.setDefaultCredentialsProvider(credsProvider)
				.setSSLSocketFactory(sslsf)
				.build();
	}
}
