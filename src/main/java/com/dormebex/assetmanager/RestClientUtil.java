package com.dormebex.assetmanager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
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
		credsProvider.setCredentials(
				new AuthScope(target.getHostName(), target.getPort()),
				new UsernamePasswordCredentials(Settings.getString("CMS_REST_USER"), Settings.getString("CMS_REST_PASS")));

		SSLContextBuilder builder = new SSLContextBuilder();
		builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
		sslsf = new SSLConnectionSocketFactory(builder.build());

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
		try (CloseableHttpClient httpclient = HttpClients.custom()
				.setDefaultCredentialsProvider(credsProvider)
				.setSSLSocketFactory(sslsf)
				.build()) {
			//now we can do delete
			HttpDelete httpdelete = new HttpDelete("/services/titles/" + titleId);

			try (CloseableHttpResponse response = httpclient.execute(target, httpdelete, localContext)) {
				log.debug(response.getStatusLine());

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

				EntityUtils.consume(response.getEntity());

			}
		}
	}
}
