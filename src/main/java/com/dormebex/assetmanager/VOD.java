/*
 * Reads the metadata XML of a video-on-demand asset bundle, works out which metadata spec it
 * follows, and turns it into attributes plus a list of expected content files with their sizes and
 * checksums. load drives the flow. assetType picks the spec, evaluate applies XPath rules from a
 * config file, one of adiContents, adi2Contents or changeContents lists the content entries, and
 * validateContents checks the declared sizes against list.size entries already held by the
 * caller's AttributeList. Each parsing method builds its own DOM parser and XPath, with a
 * namespace context taken from the document's root element, so they share no parse state. The
 * static logger is the only shared state, and it is created by the first constructor call.
 */
package com.dormebex.assetmanager;

import com.sun.org.apache.xml.internal.utils.PrefixResolver;
import com.sun.org.apache.xml.internal.utils.PrefixResolverDefault;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements RuleManagerPlugin through load. The other public methods are the steps load calls,
 * and they can also be called on their own.
 */
public class VOD implements RuleManagerPlugin {

	private static final long serialVersionUID = 1L;
	/**
	 * Directory where the VOD.cfg and VOD2.cfg rule files are looked up. It is read once from
	 * PConstants when the class loads.
	 */
	private static File CFGDIR = PConstants.CFGDIR;
	/**
	 * Content value that marks an asset entry with no real file. adiContents and changeContents
	 * drop entries whose name equals it exactly.
	 */
	private static final String NONE = "NONE";
	/**
	 * Label that assetType returns for ADI2 documents. In load it selects VOD2.cfg and
	 * adi2Contents.
	 */
	private static final String VOD_20 = "CableLabsVOD2.0";
	/**
	 * Set lazily by the first constructor call, so the static helpers xpathNodes and xpathNode
	 * need a VOD to have been built before they can log.
	 */
	private static Logger log = null;
	/**
	 * Used as a case-insensitive regex both to spot comments that list ignored files and to split
	 * them. The text around each occurrence becomes an ignored file name.
	 */
	private static final String NOT_INCLUDED = "File Not Included";
	// Keeps external entities from being resolved while DTD validation still works: secure
	// processing would refuse the DTD file too, so each factory lets it be read from a file
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

	/**
	 * Only the first instance assigns the shared logger, and later instances reuse it.
	 */
	public VOD() {
		if (log == null) {
			log = StandardLogger.getLogger(this.getClass());
		}
	}

	/**
	 * Prefixes every line with a tab, splitting on the platform line separator from %n. For
	 * example "a\nb" on Unix becomes "\ta\n\tb". A null input gives null.
	 */
	private static String indent(String s) {
		String result = null;
		if (s != null) {
			result = String.format("\t%s", s.replaceAll(String.format("%n"),
					String.format("%n\t")));
		}
		return result;
	}

	/**
	 * Formats a millisecond timestamp, such as File.lastModified, through StringTools.
	 */
	private static String timestring(long time) {
		return StringTools.stringOf(new Date(time));
	}

	/**
	 * Load files associated with a Video On Demand asset bundle. Place derived
	 * attributes into a supplied AttributeList and return them as an unparsed
	 * String.
	 * 
	 * Contracts: If the bundle is valid, then this method will set the
	 * "package.type" and "asset.type" attributes. A FileNotFoundException will
	 * be thrown if ADI.XML cannot be read.
	 * 
	 * @param f
	 *            a BaseFile that matches a valid VOD asset
	 * @param al
	 *            an AttributeList to write derived attributes
	 * @return the loaded AttributeList resolved in String form
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws FileNotFoundException
	 * @throws SAXException
	 */
	@Override
	public synchronized String load(BaseFile f, AttributeList al)
			throws FileNotFoundException, XPathExpressionException,
			IOException, ParserConfigurationException, SAXException {
		File tmpdir = f.getTmpDir();
		log.debug("tmpdir=" + tmpdir);
		log.debug(String.format("VOD.load(%s)", f.getPath()));
		log.debug(String.format("Attributes:%n%s", indent(al.toString())));

		// Builds a debug listing of the temp directory: timestamp, size right-aligned in 15
		// columns, then name.
		StringBuffer sb = new StringBuffer();
		for (File file : tmpdir.listFiles()) {
			sb.append(String.format("\t%s %15d %s%n",
					timestring(file.lastModified()), file.length(),
					file.getName()));
		}
		log.debug(String.format("TMPDIR %s:%n%s", tmpdir.getAbsolutePath(),
				sb.toString()));
		// Only files under these exact upper-case names are looked at.
		File adiXml = new File(tmpdir, "ADI.XML");
		File changeXml = new File(tmpdir, "CHANGE.XML");
		// Default rule file. Each spec branch below sets it again, and the debug line reports the
		// chosen one.
		File vodCfg = new File(CFGDIR, "VOD.cfg");

		AttributeList newAttrs = new AttributeList();
		AttributeList assets = new AttributeList();

		if (adiXml.canRead()) {
			XMLTools.validate(adiXml);
			// assetType returns null when parsing fails or the spec is not recognised. Then
			// neither branch runs, and the result holds only asset.type, the blank license
			// attributes and package.type.
			String assetType = assetType(adiXml);
			newAttrs.add(new Attribute("asset.type", assetType));
			// ADI2 documents use VOD2.cfg and the ADI2 content reader. CHANGE.XML is only looked
			// at for the other specs.
			if (VOD_20.equals(assetType)) {
				vodCfg = new File(CFGDIR, "VOD2.cfg");
				newAttrs.addAll(evaluate(adiXml, vodCfg));
				assets.addAll(adi2Contents(adiXml));
			} else if (assetType != null) {
				vodCfg = new File(CFGDIR, "VOD.cfg");
				newAttrs.addAll(evaluate(adiXml, vodCfg));
				assets.addAll(adiContents(adiXml));
				if (changeXml.canRead()) {
					XMLTools.validate(changeXml);
					// The change.xml file overrides any contents listed in the
					// adi.xml file
					assets = changeContents(changeXml);
					// The VOD.cfg rules are also evaluated against CHANGE.XML, and the result is
					// handed to set in string form.
					newAttrs.set(evaluate(changeXml, vodCfg).toString());
				}
			}
			log.debug(String.format(
					"asset.type=%s vodCfg=%s",
					newAttrs.getValue("asset.type", 0),
					vodCfg));
			// Content attributes go after the rule-derived ones, so all of them reach
			// validateContents together.
			newAttrs.addAll(assets);
			String lStart = "asset.title.licenseStart";
			String lEnd = "asset.title.licenseEnd";
			AttributeList licStart = newAttrs.get(lStart);
			AttributeList licEnd = newAttrs.get(lEnd);

			// After these two checks both license keys always exist in the result, holding an
			// empty value when no rule produced them.
			if (licStart == null || licStart.size() < 1) {
				newAttrs.add(new Attribute(lStart, ""));
			}
			if (licEnd == null || licEnd.size() < 1) {
				newAttrs.add(new Attribute(lEnd, ""));
			}

			// Ensure all expected files are in the directory
			validateContents(al, newAttrs);

			// The caller's list is only changed after validateContents returns, so a size or
			// missing-content IOException leaves al untouched by this call.
			al.addAll(newAttrs);
			// package.type is written only to al, so the returned string does not contain it.
			al.set(new Attribute("package.type", "VOD")
					.toString());

			log.debug(String.format("VOD.load() Completed:"));
			log.debug(String.format("Attribute added:%n%s", indent(newAttrs
					.toString())));
			return newAttrs.toString();
		} else {
			log.error("Read failed: " + adiXml.getAbsolutePath());
			throw new FileNotFoundException(adiXml.getAbsolutePath());
		}
	}

	/**
	 * Evaluates the XPath rules of a configuration file against an XML file.
	 * 
	 * @param xml
	 *            the XML file to evaluate
	 * @param cfg
	 *            the configuration file specifying the XPath rules
	 * @return an AttributeList comprised of the imported rules, empty if
	 *         either file does not exist
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 * @throws FileNotFoundException
	 */
	public AttributeList evaluate(File xml, File cfg)
			throws FileNotFoundException, XPathExpressionException,
			IOException, ParserConfigurationException, SAXException {

		// Returns an empty list, with no exception, when either the XML or the config file is
		// missing.
		AttributeList adi = new AttributeList();

		if (xml.exists() && cfg.exists()) {
			adi.addAll(XMLTools.xpath(xml, cfg));
			log.debug("evaluate " + xml + ", " + cfg + ")=" + adi);
		}
		return adi;
	}

	/**
	 * Checks list of expected contents pulled from the adi.xml file against the
	 * list of contents contained in a received Asset. Will throw an exception
	 * if the sizes or names do not match, unless "validate.content" is FALSE.
	 * 
	 * @param al
	 *            the AttributeList for the asset
	 * @param assetContents
	 *            the AttributeList describing contents of the received asset
	 * @throws IOException
	 */
	public void validateContents(AttributeList al, AttributeList assetContents)
			throws IOException {

		// Does nothing if either list is null.
		if (al != null && assetContents != null) {
			// msos collects every asset.mso value. A non-empty list switches the method to
			// MSO-qualified keys as produced from CHANGE.XML.
			List<String> msos = new ArrayList<String>();
			Hashtable<String, String> tar = new Hashtable<String, String>();
			Hashtable<String, String> asset = new Hashtable<String, String>();
			List<String> ignored = new ArrayList<String>();

			for (Attribute a : assetContents) {
				String key = a.getKey();
				if (key.equals("asset.mso")) {
					String val = a.getValue();
					msos.add(val);
				}

			}

			// tar maps a file name to its observed size from the caller's list.size.<name>
			// entries. For example, list.size.movie.mpg=1024 gives movie.mpg -> 1024.
			for (Attribute a : al) {
				String key = a.getKey();
				if (key.startsWith("list.size.")) {
					String val = a.getValue();
					key = key.replace("list.size.", "");
					tar.put(key, val);
				}
			}

			// asset maps each declared file key to its size from asset.size.<key>. After a
			// CHANGE.XML read the keys look like east.movie.mpg.
			for (Attribute a : assetContents) {
				String key = a.getKey();
				if (key.startsWith("asset.size.")) {
					String val = a.getValue();
					key = key.replace("asset.size.", "");
					asset.put(key, val);
				}
			}

			// Plain asset.content.ignored values are stored as they are. An MSO-suffixed key
			// counts only when its last dot-segment is a listed MSO, and it is stored as
			// "<mso>.<value>" so it matches the MSO-qualified keys in asset. For example,
			// asset.content.ignored.east=promo.mpg becomes east.promo.mpg.
			for (Attribute a : assetContents) {
				String key = a.getKey();
				if (key.equals("asset.content.ignored")) {
					String val = a.getValue();
					ignored.add(val);
				} else if (key.startsWith("asset.content.ignored")
						&& msos.size() > 0) {
					String mso = key.substring(key.lastIndexOf(".") + 1);
					if (msos.contains(mso)) {
						String val = mso + "." + a.getValue();
						ignored.add(val);
					}
				}
			}

			// Strict checking is on unless validate.content is FALSE in any letter case. A missing
			// value or any other value keeps it strict.
			boolean validation = "FALSE".equalsIgnoreCase(al
					.getValue("validate.content", 0)) == false;

			// Hashtable key order is unspecified, so when several files fail, which one is
			// reported first is not fixed.
			for (String key : asset.keySet()) {
				if (ignored.contains(key)) {
					log.debug("Content: '" + key
							+ "' in ignored list, skipping validation");
					continue;
				}

				String asize = asset.get(key).trim();
				String tsize = null;

				// Drops the MSO prefix up to the first dot before looking up the observed size.
				// For example, east.movie.mpg becomes movie.mpg.
				if (msos.size() > 0) {
					key = key.substring(key.indexOf(".") + 1);
				}
				tsize = tar.get(key);

				// In lenient mode a missing file is only warned about, and its size check is
				// skipped by continue.
				if (tsize == null) {
					if (validation) {
						throw new IOException(
								String.format(
										"Invalid VOD file - missing content - %s",
										key));
					} else {
						log.warn(String
								.format("Ignoring - Invalid VOD file - missing content - %s",
										key));
						continue;
					}
				}

				// An empty declared size skips the comparison. Sizes are compared as trimmed
				// strings, so "0100" and "100" count as different.
				if (asize.length() > 0 && asize.equals(tsize.trim()) == false) {
					if (validation) {
						throw new IOException(
								String.format(
										"Invalid VOD file - wrong content size - %s expected=%s observed=%s",
										key, asize, tsize));
					} else {
						log.warn(String
								.format("Ignoring - Invalid VOD file - wrong content size - %s expected=%s observed=%s",
										key, asize, tsize));
					}
				}
			}
		}
	}

	/**
	 * Returns an AttributeList comprised of all content files found within a VOD
	 * 2.0 package, along with file sizes and checksums
	 * 
	 * @param xmlFile
	 * @return
	 */
	public AttributeList adi2Contents(File xmlFile) {

		// Both maps are keyed by file name, so when two nodes share a name, the later one in
		// document order wins.
		AttributeList result = new AttributeList();
		Hashtable<String, String> contentSize = new Hashtable<String, String>();
		Hashtable<String, String> contentSum = new Hashtable<String, String>();

		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();

		domFactory.setNamespaceAware(true);
		domFactory.setValidating(true);

		try {
			domFactory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			domFactory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			domFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
			domFactory.setXIncludeAware(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);

			// Prefixes resolve against declarations on the root element, so "adi:" below only
			// works when the document declares that prefix.
			NamespaceContext ctx = getNamespaceContext(doc);
			// Fetch all nodes named
			// AcceptContentAsset/ReplaceContentAsset and
			// loop over
			// attributes of interest
			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath xpath = xpathFact.newXPath();

			xpath.setNamespaceContext(ctx);

			// A union of accept and replace entries. The nodes come back in document order.
			String contentStr = "//adi:AcceptContentAsset|//adi:ReplaceContentAsset";
			String nameStr = "@fileName";
			String sizeStr = "@fileSize";
			String sumStr = "@mD5CheckSum";

			NodeList nodes = (NodeList) xpath.evaluate(contentStr, doc,
					XPathConstants.NODESET);

			log.debug(String.format("assetContents20(%s) nodes.getLength()=%d",
					xmlFile, nodes.getLength()));

			for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				// A missing attribute gives the empty string under STRING conversion, and that
				// empty string is then used as the file name.
				String name = (String) xpath.evaluate(nameStr, node,
						XPathConstants.STRING);
				String size = (String) xpath.evaluate(sizeStr, node,
						XPathConstants.STRING);
				String sum = (String) xpath.evaluate(sumStr, node,
						XPathConstants.STRING);

				contentSize.put(name, size);
				contentSum.put(name, sum);
			}

			// Sorted so that the output order is stable. Each name yields three attributes, such
			// as asset.content=a.mpg, asset.size.a.mpg=100 and asset.md5sum.a.mpg=<sum>.
			ArrayList<String> content = new ArrayList<String>(
					contentSize.keySet());
			Collections.sort(content);

			for (String name : content) {
				result.add(new Attribute("asset.content", name));
				result.add(new Attribute("asset.size." + name,
						contentSize.get(name)));
				result.add(new Attribute("asset.md5sum." + name,
						contentSum.get(name)));
			}

		} catch (ParserConfigurationException e) {
			// Every failure is logged and swallowed, so load goes on with whatever was added so
			// far, usually nothing.
			log.warn("adi2Contents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (SAXException e) {
			log.warn("adi2Contents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (XPathExpressionException e) {
			log.warn("adi2Contents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (IOException e) {
			log.warn("adi2Contents(): " + e);
			log.debug(StringTools.stackTrace(e));
		}

		return result;
	}

	/**
	 * Returns an AttributeList comprised of all content files found within a
	 * VOD 1.0 package named adi.xml, along with file sizes, checksums, and
	 * ignored content (if present)
	 * 
	 * @param xmlFile
	 * @return
	 */
	public AttributeList adiContents(File xmlFile) {

		AttributeList result = new AttributeList();
		// Keyed by file name, so a repeated name keeps the last entry's size and checksum.
		Hashtable<String, String> contentSize = new Hashtable<String, String>();
		Hashtable<String, String> contentSum = new Hashtable<String, String>();

		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();

		domFactory.setNamespaceAware(true);
		domFactory.setValidating(true);

		try {
			domFactory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			domFactory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			domFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
			domFactory.setXIncludeAware(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);

			NamespaceContext ctx = getNamespaceContext(doc);
			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath xpath = xpathFact.newXPath();

			xpath.setNamespaceContext(ctx);

			// Each ".." climbs back up so that every expression below ends on the Asset element
			// itself.
			String assetStr = "//Asset/Metadata/AMS/../..";
			String metaStr = "Metadata";
			String sizeStr = "App_Data[@Name=\"Content_FileSize\"]";
			String sumStr = "App_Data[@Name=\"Content_CheckSum\"]";
			String fileStr = "Content";
			String ROOT_PKG = "/ADI";
			String COMMENT = "//comment()";
			// Selects only those Asset elements that have an AMS under Metadata, a Metadata
			// holding both the size and checksum App_Data entries, and a Content child.
			String nodeStr = String.format(
					"%s/%s/%s/../%s/../../%s/..",
					assetStr,
					metaStr,
					sizeStr,
					sumStr,
					fileStr);

			NodeList nodes = (NodeList) xpath.evaluate(nodeStr, doc,
					XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				// Relative to the Asset. If several Metadata elements match, the string value
				// comes from the first in document order.
				String size = (String) xpath.evaluate(
						String.format("./%s/%s/@Value", metaStr, sizeStr),
						node,
						XPathConstants.STRING);
				String sum = (String) xpath.evaluate(
						String.format("./%s/%s/@Value", metaStr, sumStr),
						node,
						XPathConstants.STRING);
				String name = (String) xpath.evaluate(
						String.format("./%s/@Value", fileStr),
						node,
						XPathConstants.STRING);

				// Entries whose Content value is exactly NONE are left out of the content list.
				if (NONE.equals(name) == false) {
					contentSize.put(name, size);
					contentSum.put(name, sum);
				}
			}

			ArrayList<String> content = new ArrayList<String>(
					contentSize.keySet());
			Collections.sort(content);

			for (String name : content) {
				result.add(new Attribute("asset.content", name));
				result.add(new Attribute("asset.size." + name,
						contentSize.get(name)));
				result.add(new Attribute("asset.md5sum." + name,
						contentSum.get(name)));
			}

			// Get all ignored content files
			log.debug("Getting ignored content");
			ArrayList<String> ignoredContentList = new ArrayList<String>();
			Element root = doc.getDocumentElement();

			// /ADI is absolute, so the context node does not matter. A document without an ADI
			// root yields no ignored entries.
			Node pkgNode = xpathNode(xpath, ROOT_PKG, root);
			if (pkgNode != null) {
				// The leading // searches every comment in the whole document, not just those
				// under pkgNode.
				NodeList commentNodes = xpathNodes(xpath, COMMENT, pkgNode);
				if (commentNodes != null) {
					for (int x = 0; x < commentNodes.getLength(); x++) {
						Node commentNode = commentNodes.item(x);
						String nValue = commentNode.getNodeValue();
						Pattern p = Pattern.compile(NOT_INCLUDED,
								Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(nValue);
						if (m.find()) {
							// Splitting on the marker leaves the names around it. For example,
							// "File Not Included movie.mpg" gives "" and " movie.mpg"; the empty
							// piece is skipped and the other is trimmed to movie.mpg.
							String[] listset = p.split(nValue);
							if (listset.length > 0) {
								for (int j = 0; j < listset.length; j++) {
									if (listset[j].length() > 0) {
										log.debug("Ignored Content Value = "
												+ listset[j].trim());
										ignoredContentList.add(listset[j]
												.trim());
									}
								}
							}
						}
					}
				}
			}
			// Have list from document order, make unique and sorted
			Set<String> uniqueIgnored = new TreeSet<String>();
			uniqueIgnored.addAll(ignoredContentList);
			// Add every content item found into the return attribute list
			for (String ignored : uniqueIgnored) {
				log.debug("Adding attribute for ignored content: " + ignored);
				result.add(new Attribute("asset.content.ignored",
						ignored));
			}

		} catch (ParserConfigurationException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (SAXException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (XPathExpressionException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (IOException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (Exception e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		}

		return result;
	}

	/**
	 * Returns an AttributeList comprised of all content files found within a
	 * VOD 1.0 package named change.xml, along with file sizes and checksums
	 * 
	 * @param xmlFile
	 * @return
	 */
	public AttributeList changeContents(File xmlFile) {

		AttributeList result = new AttributeList();
		// Reassigned for each MSO below. Each MSO gets fresh maps that are then stored per MSO.
		Map<String, String> contentSize = null;
		Map<String, String> contentSum = null;

		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();

		domFactory.setNamespaceAware(true);
		domFactory.setValidating(true);

		try {
			domFactory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			domFactory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			domFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
			domFactory.setXIncludeAware(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);

			NamespaceContext ctx = getNamespaceContext(doc);
			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath xpath = xpathFact.newXPath();

			xpath.setNamespaceContext(ctx);

			// MSO names come from the Name attribute of each MSOGROUP/MSO element, in document
			// order.
			NodeList nodes = (NodeList) xpath.evaluate("//MSOGROUP/MSO",
					doc,
					XPathConstants.NODESET);

			List<String> msos = new ArrayList<String>();

			for (int i = 0; i < nodes.getLength(); ++i) {
				Node node = nodes.item(i);
				String mso = (String) xpath.evaluate("./@Name",
						node,
						XPathConstants.STRING);

				msos.add(mso);
			}

			Pattern p = Pattern.compile(NOT_INCLUDED, Pattern.CASE_INSENSITIVE);

			// Process comments for all MSO's
			Map<String, List<String>> msoComments = new HashMap<String, List<String>>();

			log.debug("Processing comments for MSO's");
			for (String mso : msos) {
				log.debug("Comment MSO: " + mso);

				// The name is placed inside double quotes as it stands. comment() on the child
				// step matches only comments directly under that MSO.
				String msoCommentStr = "//MSOGROUP/MSO[@Name=\"" + mso
						+ "\"]/comment()";
				nodes = (NodeList) xpath.evaluate(msoCommentStr, doc,
						XPathConstants.NODESET);
				// List for ignores
				List<String> ignores = new ArrayList<String>();

				for (int i = 0; i < nodes.getLength(); ++i) {
					Node node = nodes.item(i);
					String val = node.getNodeValue();

					Matcher m = p.matcher(val);
					if (m.find()) {
						// Same split rule as in adiContents: the text around each marker, trimmed,
						// becomes an ignored name.
						String[] listset = p.split(val);
						if (listset.length > 0) {
							for (int j = 0; j < listset.length; ++j) {
								if (listset[j].length() > 0) {
									String ignored = listset[j].trim();
									log.debug("Ignored Content Value = '"
											+ ignored + "'");

									ignores.add(ignored);
								}
							}
						}
					}
				}
				// An empty list is stored even when there are no comments, so the lookup in the
				// last loop finds a list for every MSO taken from this document.
				msoComments.put(mso, ignores);
			}

			Map<String, Map<String, String>> msoContentSize = new Hashtable<String, Map<String, String>>();
			Map<String, Map<String, String>> msoContentSum = new Hashtable<String, Map<String, String>>();

			// Loop through all MSO's and get their contents
			for (String mso : msos) {
				log.debug("Content MSO: " + mso);

				contentSize = new Hashtable<String, String>();
				contentSum = new Hashtable<String, String>();

				// Same filter as in adiContents, but applied to Asset elements nested inside the
				// top Asset of this MSO's ADI block.
				String msoContentStr = "//MSOGROUP/MSO[@Name=\""
						+ mso
						+ "\"]/ADI/Asset/Asset/Metadata/AMS/../../Metadata/App_Data[@Name=\"Content_FileSize\"]/../App_Data[@Name=\"Content_CheckSum\"]/../../Content/..";

				nodes = (NodeList) xpath.evaluate(msoContentStr, doc,
						XPathConstants.NODESET);

				for (int i = 0; i < nodes.getLength(); ++i) {
					Node cNode = nodes.item(i);

					String name = (String) xpath.evaluate("./Content/@Value",
							cNode,
							XPathConstants.STRING);

					// Size and checksum are only read for real files. NONE entries are skipped
					// before those lookups.
					if (NONE.equals(name) == false) {
						String size = (String) xpath.evaluate(
								"./Metadata/App_Data[@Name=\"Content_FileSize\"]/@Value",
								cNode, XPathConstants.STRING);
						String sum = (String) xpath
								.evaluate(
										"./Metadata/App_Data[@Name=\"Content_CheckSum\"]/@Value",
										cNode, XPathConstants.STRING);

						log.debug("Name: '" + name + "' " + "size: " + size
								+ " " + "md5sum: " + sum);

						contentSize.put(name, size);
						contentSum.put(name, sum);
					}
				}

				msoContentSize.put(mso, contentSize);
				msoContentSum.put(mso, contentSum);
			}

			// Add every content item found into a return attribute list
			// Add mso as a key modifier
			for (String mso : msos) {
				// The output keys carry the MSO, for example asset.content.east=movie.mpg,
				// asset.size.east.movie.mpg and asset.md5sum.east.movie.mpg, which is the form
				// validateContents strips back down.
				contentSize = msoContentSize.get(mso);
				contentSum = msoContentSum.get(mso);

				List<String> content = new ArrayList<String>(
						contentSize.keySet());
				Collections.sort(content);

				for (String name : content) {
					result.add(new Attribute("asset.content."
							+ mso, name));
					result.add(new Attribute("asset.size." + mso
							+ "." + name, contentSize.get(name)));
					result.add(new Attribute("asset.md5sum."
							+ mso + "." + name, contentSum.get(name)));
				}
			}

			// Add all ignored content items into the return list
			for (String mso : msos) {
				// Emitted as asset.content.ignored.<mso>. validateContents counts these only when
				// asset.mso lists that MSO.
				List<String> ignores = msoComments.get(mso);
				for (String ignore : ignores) {
					result.add(new Attribute("asset.content.ignored."
							+ mso, ignore));
				}
			}
		} catch (ParserConfigurationException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (SAXException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (XPathExpressionException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (IOException e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (Exception e) {
			log.warn("adiContents(): " + e);
			log.debug(StringTools.stackTrace(e));
		}

		return result;
	}

	/**
	 * Returns null after logging at info level when the expression fails. Callers check for null.
	 */
	private static NodeList xpathNodes(XPath xp, String xpathExpression,
			Node n) {
		NodeList result = null;
		try {
			result = (NodeList) xp.evaluate(xpathExpression, n,
					XPathConstants.NODESET);
		} catch (XPathExpressionException xpe) {
			log.info(
					String.format(
							"%s: %s - %s",
							xpe.getClass().getName(),
							xpe.getMessage(),
							xpe.getCause())
					+ xpe.getMessage()
					+ xpe.getCause());
		}

		return result;
	}

	/**
	 * Returns the first matching node, or null when nothing matches or the expression fails.
	 */
	private static Node xpathNode(XPath xp, String xpathExpression, Node n) {
		Node result = null;
		try {
			result = (Node) xp.evaluate(xpathExpression, n,
					XPathConstants.NODE);
		} catch (XPathExpressionException xpe) {
			log.info(
					String.format(
							"%s: %s - %s",
							xpe.getClass().getName(),
							xpe.getMessage(),
							xpe.getCause())
					+ xpe.getMessage()
					+ xpe.getCause());
		}

		return result;
	}

	/**
	 * @param xmlFile
	 *            file to be interrogated
	 * @return metadata string to be used as a formated value representing the
	 *         VOD standard used to generate the input file.
	 */
	public String assetType(File xmlFile) {
		// Unlike the content readers, this parser does not validate, so the type can be read even
		// from a document that does not meet its DTD. Any failure, including an unrecognised spec,
		// is caught, and null is returned.
		String result = null;

		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();

		domFactory.setNamespaceAware(true);
		domFactory.setValidating(false);

		try {
			domFactory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			domFactory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			domFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
			domFactory.setXIncludeAware(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);

			NamespaceContext ctx = getNamespaceContext(doc);
			XPathFactory xpathFact = XPathFactory.newInstance();
			XPath xpath = xpathFact.newXPath();

			xpath.setNamespaceContext(ctx);

			// Documents that state a Metadata_Spec_Version get that value back exactly as written.
			// The checks below run in order, and the first match wins.
			String adiStr = "/ADI/Metadata/App_Data[@Name=\"Metadata_Spec_Version\"]/@Value";
			String adiModStr = "/ADI/Metadata/AMS[@Asset_Class=\"package\"]/../..";
			String adiAdStr = "/ADI/Metadata/AMS[@Asset_Class=\"ad\"]/../..";
			// XPath 1.0 unprefixed names never match elements in a default namespace. So a
			// namespaced ADI2 root is found through the adi prefix, and "/ADI2" matches only a
			// root without a namespace.
			String adi2Str = "/adi:ADI2";
			String adi22Str = "/ADI2";

			if (isDocNode(xpath, doc, adiStr)) {
				result = (String) xpath.evaluate(adiStr, doc,
						XPathConstants.STRING);
			} else if (isDocNode(xpath, doc, adiModStr)) {
				result = "CableLabsMOD1.0";
			} else if (isDocNode(xpath, doc, adiAdStr)) {
				result = "CableLabsAD0.0";
			} else if (isDocNode(xpath, doc, adi2Str)) {
				result = VOD_20;
			} else if (isDocNode(xpath, doc, adi22Str)) {
				result = VOD_20;
			} else {
				// Caught by the final catch below, so callers see a null result rather than this
				// exception.
				throw new RuntimeException(
						"Unrecognized VOD metatdata specification.");
			}
		} catch (ParserConfigurationException e) {
			log.warn("Caught: " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (SAXException e) {
			log.warn("Caught: " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (IOException e) {
			log.warn("Caught: " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (XPathExpressionException e) {
			log.warn("Caught: " + e);
			log.debug(StringTools.stackTrace(e));
		} catch (Exception ex) {
			log.warn("Caught: " + ex);
			log.error(StringTools.stackTrace(ex));
		}

		return result;
	}

	/**
	 * determine if an xpath-supplied node can be found in the indicated
	 * document
	 * 
	 * @param xpath
	 * @param doc
	 * @param xpathStr
	 * @return
	 */
	public boolean isDocNode(XPath xpath, Document doc, String xpathStr) {
		// True when the expression selects at least one node. Expression errors are logged, and
		// false is returned, so the next check in assetType still runs.
		boolean result = false;

		try {
			if (xpath.evaluate(xpathStr, doc, XPathConstants.NODE) != null) {
				result = true;
			}

		} catch (XPathExpressionException e) {
			log.warn("Caught: " + e);
			log.debug(StringTools.stackTrace(e));
		}

		return result;
	}

	/**
	 * return a working NamespaceContext for the given xml schema.
	 * 
	 * @param doc
	 * @return
	 */
	private NamespaceContext getNamespaceContext(Document doc) {
		// Resolves prefixes from the namespace declarations in scope on the root element.
		// Declarations made only on deeper elements are not seen.
		final PrefixResolver resolver = new PrefixResolverDefault(
				doc.getDocumentElement());
		// XPath calls getNamespaceURI to map prefixes such as "adi". The two reverse lookups
		// return null.
		return new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				return resolver.getNamespaceForPrefix(prefix);
			}

			// Dummy implementation - not used
			@Override
			public Iterator<String> getPrefixes(String val) {
				return null;
			}

			// Dummy implementation - not used
			@Override
			public String getPrefix(String uri) {
				return null;
			}
		};
	}
}
