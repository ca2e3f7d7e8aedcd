package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates the title of a package in the CMS from its ADI.XML.
 */
public class TitleManager {
	private static final Logger log = StandardLogger.getLogger(TitleManager.class);

	private final RestClientUtil rest;
	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private final XPathExpression assetId;
	private final XPathExpression assetName;

	public TitleManager() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, XPathExpressionException {
		rest = new RestClientUtil();
		XPath xpath = XPathFactory.newInstance().newXPath();
		// The package's own AMS, directly under the ADI root.
		assetId = xpath.compile("/ADI/Metadata/AMS/@Asset_ID");
		assetName = xpath.compile("/ADI/Metadata/AMS/@Asset_Name");
	}

	/**
	 * Sends the CMS the title of the package; the title id and etag it answers with are set on the
	 * title.
	 * @return true when the CMS took the title, false when it refused it
	 * @throws IOException when the CMS cannot be reached, or ADI.XML cannot be read
	 */
	public boolean createTitle(Title title) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
		// The DTD named by the ADI is not needed to read it, and may be missing.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document adi = factory.newDocumentBuilder().parse(new File(title.getAdiFilePath()));

		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("provider", title.getProviderId()));
		fields.add(new BasicNameValuePair("assetId", assetId.evaluate(adi)));
		fields.add(new BasicNameValuePair("name", assetName.evaluate(adi)));
		fields.add(new BasicNameValuePair("file", title.getFile().getPath()));
		fields.add(new BasicNameValuePair("hash", Integer.toString(title.getHashval())));
		log.debug("createTitle(): " + fields);
		return rest.create(title, fields);
	}
}
