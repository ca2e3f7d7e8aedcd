/*
 * Wraps JAXP parsing, validation, XPath evaluation and serialization as static helpers. xpath
 * parses a validating, namespace-aware DOM, binds the root element's prefixes through
 * getNamespaceContext, and evaluates each query from a config file into an AttributeList. validate
 * first parses without validation to learn whether a DOCTYPE exists, then checks the file against
 * that DTD or against the XSD files its schemaLocation names; parse(File, true) delegates to it.
 * The builder factories in xpath, parse(File) and validate all pass through secure before use, and
 * the handlers set in the parse methods and in validate's DTD branch turn every parser message
 * into an exception.
 */
package com.dormebex.assetmanager;

import com.sun.org.apache.xml.internal.utils.PrefixResolver;
import com.sun.org.apache.xml.internal.utils.PrefixResolverDefault;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collection of static XML utilities
 *
 */
public class XMLTools {
	/**
	 * Static class logger
	 */
	public static final Logger log = StandardLogger.getLogger(XMLTools.class);

	/**
	 * Evaluates the xpath queries specified in the config file
	 * @param xmlFile = The xml file to be parsed
	 * @param xpathConfigFile = The config file
	 * @return AttributeList of results
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static AttributeList xpath(File xmlFile, File xpathConfigFile)
		throws ParserConfigurationException, SAXException, IOException {
		debug(String.format("xpath(%s,%s)", xmlFile, xpathConfigFile));
		BufferedReader br = null;
		// Either file being null yields null rather than an empty list, so callers must tell the
		// two apart.
		if(xmlFile == null || xpathConfigFile == null) {
			return null;
		}
		AttributeList attributeList = new AttributeList();
		DocumentBuilderFactory dFactory = secure(DocumentBuilderFactory.newInstance());
		dFactory.setValidating(true);
		dFactory.setNamespaceAware(true);
		DocumentBuilder builder = dFactory.newDocumentBuilder();
		// A document that is not well-formed makes parse throw here, before the config file is
		// opened.
		Document doc = builder.parse(xmlFile);
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		// Lets the config queries use the prefixes declared on the document's root element.
		NamespaceContext ctx = getNamespaceContext(doc);
		xpath.setNamespaceContext(ctx);
		// Grab each xpath query from the config file and evaluate
		String key = null, val = null;

			try {
				String line;
				br = new BufferedReader(new FileReader(xpathConfigFile));
				while ((line = br.readLine()) != null) {
					try {
						// Limit 2 splits only at the first whitespace run, so the query keeps its
						// own spaces: "ids //item/@id | //x/@id" gives key "ids" and query
						// "//item/@id | //x/@id".
						String[] cfg = line.split("\\s+",2);
						key = cfg[0];
						// A line with no whitespace, a blank one included, leaves cfg with one
						// element, so this index throws and the handler below skips the line.
						val = cfg[1];
						// Each matching node adds one Attribute under the same key, so a key can
						// repeat; under DOM getNodeValue is null for element nodes, so queries
						// that select attributes or text give the values.
						NodeList nodes = (NodeList) xpath.evaluate(val, doc, XPathConstants.NODESET);
						for(int i=0;i<nodes.getLength();i++) {
							attributeList.add(new Attribute(key,nodes.item(i).getNodeValue()));
						}
					} catch (ArrayIndexOutOfBoundsException abe) {
						// Blank lines are skipped silently; other lines without a query are logged
						// at debug level.
						if(line.trim().length() > 0) {
							debug(String.format("Configuration line ignored: %s", line));
						}
					} catch (XPathExpressionException xpe) {
						// A bad query is logged and the loop moves on, so one bad line does not
						// drop the lines after it.
						warn(String.format("XPathExpressionException on: %s", val));
						warn(String.format("  cause=%s", xpe.getCause()));
					}
				}
			} catch (Exception e) {
				// Any other failure, such as an unreadable config file, ends the loop; the results
				// gathered so far are still returned.
				warn("Unhandled exception: "+e);
			} finally {
				try {
					br.close();
				} catch (Exception e) {	}
			}

		return attributeList;
	}
	/**
	 * Provides a namespace context to the document builder
	 * @param doc
	 * @return user defined namespace context object
	 */
	  private static NamespaceContext getNamespaceContext(Document doc) {
			// Prefix lookups are answered from the namespace declarations seen from the document
			// element.
			final PrefixResolver resolver = new PrefixResolverDefault(doc.getDocumentElement());
		    return new NamespaceContext(){
		        public String getNamespaceURI(String prefix) {
		            return resolver.getNamespaceForPrefix(prefix);
		        }
		        public Iterator getPrefixes(String val) {
		            // Only prefix-to-URI lookup is supported; both reverse lookups return null.
		            return null;
		        }
		        public String getPrefix(String uri) {
		            return null;
		        }
		    };
		  }
	
	/**
	 * Keeps the external entities of a document from being resolved; its DTD may still be read,
	 * from a file only, so that DTD validation works.
	 */
	static DocumentBuilderFactory secure(DocumentBuilderFactory dbf) throws ParserConfigurationException {
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// External DTDs may be loaded only through the file protocol, so a DOCTYPE pointing
		// elsewhere fails when the parser loads it.
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
		return dbf;
	}

	/**
	 * Returns a well-formed XML string
	 * @param name
	 * @param attributes
	 * @param contents
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String xmlString(String name, AttributeList attributes, String contents)
		throws ParserConfigurationException, SAXException, IOException {
		StringBuffer sb = new StringBuffer();
		StringBuffer attr = new StringBuffer();
		if(name == null) {
			return null;
		}
		if(attributes != null) {
			for(Attribute attribute:attributes) {
				// Values are escaped with & first, so the & of an inserted &lt; or &quot; is not
				// escaped again; keys are inserted as given.
				attr.append(" "+attribute.getKey()+"=\""+String.valueOf(attribute.getValue())
					.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")+"\"");
			}
		}
		if(contents == null) {
			// attr begins with a space, so the format yields two spaces after the name: name "a",
			// one attribute k=x"y and no contents give <a  k="x&quot;y"/>.
			sb.append(String.format("<%s %s/>", name, attr.toString()));
		} else {
			// Contents are inserted as given on their own line between the tags, with %n giving
			// the platform line separator.
			sb.append(String.format("<%s %s>%n%s%n</%s>", name, attr.toString(), contents, name));
		}
		return sb.toString();
	}

	/**
	 * Parses a document with validation
	 * @param xmlFile
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	public static void parse(File xmlFile) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		// Validating here means the checks in validate(File), not a DTD parse inside parse.
		parse(xmlFile,true);
	}

	/**
	 * Parses the document and optionally validate
	 * @param xmlFile
	 * @param validate
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws XPathExpressionException
	 */
	public static void parse(File xmlFile, boolean validate) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		log.debug(String.format("parse(%s,%s",xmlFile,validate));
		DocumentBuilderFactory dFactory = secure(DocumentBuilderFactory.newInstance());
		DocumentBuilder builder = null;
		FileInputStream fis = null;
		FileReader fr = null;
		DefaultHandler eh = new DefaultHandler() {
			public void error(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
			public void fatalError(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
			public void warning(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
		};
		if(validate) {
			// validate returns false for a null, missing or unreadable file, and that result is
			// dropped here; failed checks reach the caller as exceptions.
			validate(xmlFile);
		} else {
			dFactory.setValidating(validate);
			dFactory.setNamespaceAware(true);
			try {
				builder = dFactory.newDocumentBuilder();
				builder.setErrorHandler(eh);
				fr = new FileReader(xmlFile);
				InputSource is = new InputSource(fr);
				// The handler rethrows warnings too, so any parser message counts as a failure.
				builder.parse(is);
				fr.close();
			} catch (Exception e) {
				// Any failure of the first parse, an IOException included, leads to one retry with
				// XML Schema as the schema language; if the retry also throws, that exception
				// leaves the method once the streams are closed.
				log.error("DTD evaluation failed: "+xmlFile);
				try {
					dFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
					dFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/noNamespaceSchemaLocation", ".");
					builder = dFactory.newDocumentBuilder();
					builder.setErrorHandler(eh);
					fis = new FileInputStream(xmlFile);
					builder.parse(fis);
					fis.close();
				} finally {
					if(fr != null) {
						fr.close();
					}
					if(fis != null) {
						fis.close();
					}
				}
			}
		}
		log.debug(String.format("parse(): normal exit..."));
	}

	/**
	 * Validates with XML Schema as the language and discards the returned Node.
	 */
	public static void parse(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		parse(xmlString,true);
	}

	/**
	 * Parses the document and optionally validate
	 * @param xmlString
	 * @param validate
	 * @return w3c Node object
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Node parse(String xmlString, boolean validate) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
		dFactory.setValidating(validate);
		dFactory.setNamespaceAware(true);
		// With validate true this makes the builder validate against XML Schema rather than a DTD,
		// with no schema supplied here.
		dFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
		DocumentBuilder builder = dFactory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler() {
			public void error(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
			public void fatalError(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
			public void warning(SAXParseException spe) throws SAXException { throw new SAXException(spe); }
		});
		StringReader sr = new StringReader(xmlString);
		InputSource is = new InputSource(sr);
		// The Document itself is returned as the Node; an empty or malformed string makes parse
		// throw.
		Document doc = builder.parse(is);
		return doc;
	}

	/**
	 * Returns an XML string for the given Node
	 * @param n
	 * @return XML string
	 * @throws TransformerException
	 */
	public static String xmlString(Node n)
		throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		// A Transformer made without a stylesheet copies the node unchanged, so the result is the
		// node written out as XML text.
		Transformer t = tf.newTransformer();
		DOMSource ds = new DOMSource(n);
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		t.transform(ds, sr);
		String result = sw.toString();
		try {sw.close();} catch (IOException e) {}
		return result;
	}
	
	/**
	 * Default eror handler for SAX parser
	 * @return
	 */
	private static DefaultHandler defaultHandler(){
		return new DefaultHandler(){
			public void warning(SAXParseException e) throws SAXException {
				System.err.println("SAX Warning: "+e.getLocalizedMessage());
				// Rethrowing even warnings makes the first parser message end the parse, after it
				// is printed to standard error.
				throw(e);
			}
			public void error(SAXParseException e) throws SAXException {
				System.err.println("SAX Error: "+e.getLocalizedMessage());
				throw(e);
			}
			public void fatalError(SAXParseException e) throws SAXException {
				System.err.println("SAX Fatal Error: "+e.getLocalizedMessage());
				throw(e);
			}
		};
	}

	public static boolean validate(File xmlFile)
		throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		log.debug(String.format("validate(%s",xmlFile));
		// Stays true unless the file cannot be checked at all; a failed check is reported by an
		// exception, not by false.
		boolean result = true;
		DefaultHandler handler = defaultHandler();
	    DocumentBuilderFactory dbf = secure(DocumentBuilderFactory.newInstance());
	    DocumentBuilder db = null;
	    if(xmlFile != null && xmlFile.exists() && xmlFile.canRead()) {
	    // This first parse only looks for a DOCTYPE, which decides whether the DTD check or the
	    // XSD check follows.
	    dbf.setValidating(false);
	    db = dbf.newDocumentBuilder();
	    Document doc = db.parse(xmlFile);
		DocumentType dt = doc.getDoctype();
		if(dt == null) {
			ArrayList<Source> xsds = new ArrayList<Source>();
			StreamSource[] sources = new StreamSource[0];
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "//@schemaLocation";
			// Read as a string, the result is the value of the first attribute the expression
			// matches, so schemaLocation attributes on later elements are not read.
			String schemaLocation = (String)xpath.evaluate(expression, doc, XPathConstants.STRING);
			String namespace = null, hint = null;
			// Tokens are taken in pairs of namespace then file hint: "urn:a a.xsd urn:b b.xsd"
			// adds a.xsd and b.xsd from the XML file's directory when they exist, and an unpaired
			// last token is dropped.
			for(String s : schemaLocation.trim().split("\\s+")) {
				if(namespace == null) {
					namespace = s;
				} else {
					hint = s;
					File f = new File(xmlFile.getParentFile(),hint);
					if(f.exists()) {
						xsds.add(new StreamSource(f));
					}
					namespace = null; hint = null;
				}
			}
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			sources = xsds.toArray(sources);
			// The schema files found are combined into one Schema, and the file is then read again
			// and validated against it.
			Schema schema = sf.newSchema(sources);
			Validator validator = schema.newValidator();
			validator.validate(new StreamSource(xmlFile));
		} else {
			// A DOCTYPE sends the file through a second, DTD-validating parse whose handler throws
			// on the first message.
			dbf.setValidating(true);
		    db = dbf.newDocumentBuilder();
			db.setErrorHandler(handler);
			doc = db.parse(xmlFile);
		}
	    } else {
	    	// nothing could be checked
	    	result = false;
	    }
		log.debug(String.format("validate(%s)=%s", xmlFile, result));
		return result;
	}

	/**
	  * Internal debugging method
	  * @param msg The message to be displayed
	  */
	 private static void debug(String msg) {
	 	log.debug(msg);
	}

	 /**
	  * Internal debugging method
	  * @param msg The message to be displayed
	  */
	 private static void warn(String msg) {
	 	log.warn(msg);
	 }

	 /**
	  * main
	  * @param args
	  */
	public static void main(String[] args) {
		try {
			// Expects the XML file and then the config file as arguments, and prints the resulting
			// list.
			System.out.println(XMLTools.xpath(new File(args[0]), new File(args[1])));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
