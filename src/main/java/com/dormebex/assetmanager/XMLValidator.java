/*
 * Provides a command-line check of XML files against their DTD or XSD schemas, reporting each
 * outcome as a boolean. validate follows the same steps as XMLTools.validate: a first parse, with
 * the factory passed through XMLTools.secure, looks for a DOCTYPE; files that have one are parsed
 * again with DTD validation, and the rest are checked against the schema files that their
 * schemaLocation pairs name beside the file. Unlike that method, it catches the checked
 * exceptions, prints each with a millisecond timestamp to standard error and returns false.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLValidator {
	/**
	 * Default eror handler for SAX parser
	 * @return
	 */
	private static DefaultHandler defaultHandler(){
		return new DefaultHandler(){
			public void warning(SAXParseException e) throws SAXException {
				System.err.println("SAX Warning: "+e.getLocalizedMessage());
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

	public static boolean validate(File xmlFile){
		// True only if no checked exception occurs; a null, missing or unreadable file gives false
		// without any parse.
		boolean result = true;
		DefaultHandler handler = defaultHandler();
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    if(xmlFile != null && xmlFile.exists() && xmlFile.canRead()) {
	    	try {
	    		// secure is applied before any builder is made, so both the DOCTYPE probe and the
	    		// DTD parse use its entity settings.
	    		XMLTools.secure(dbf);
	    		dbf.setValidating(false);
	    		db = dbf.newDocumentBuilder();
	    		Document doc = db.parse(xmlFile);
	    		DocumentType dt = doc.getDoctype();
	    		if(dt == null) {
	    			ArrayList<Source> xsds = new ArrayList<Source>();
	    			StreamSource[] sources = new StreamSource[0];
	    			XPath xpath = XPathFactory.newInstance().newXPath();
	    			String expression = "//@schemaLocation";
	    			String schemaLocation = (String)xpath.evaluate(expression, doc, XPathConstants.STRING);
	    			String namespace = null, hint = null;
	    			// Pairs namespace and file hint as in XMLTools.validate; hints resolve against
	    			// the XML file's directory and missing files are skipped.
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
	    			Schema schema = sf.newSchema(sources);
	    			Validator validator = schema.newValidator();
	    			// A validation failure thrown here as SAXException is caught below and turns
	    			// the result false.
	    			validator.validate(new StreamSource(xmlFile));
	    		} else {
	    			dbf.setValidating(true);
	    			db = dbf.newDocumentBuilder();
	    			db.setErrorHandler(handler);
	    			doc = db.parse(xmlFile);
	    		}
	    	} catch (ParserConfigurationException e) {
	    		System.err.println(System.currentTimeMillis()+" Exception: "+e);
	    		result = false;
	    	} catch (SAXException e) {
	    		System.err.println(System.currentTimeMillis()+" Exception: "+e);
	    		result = false;
	    	} catch (IOException e) {
	    		System.err.println(System.currentTimeMillis()+" Exception: "+e);
	    		result = false;
	    	} catch (XPathExpressionException e) {
	    		System.err.println(System.currentTimeMillis()+" Exception: "+e);
	    		result = false;
	    	}
	    } else {
	    	// nothing could be checked
	    	result = false;
	    }
		return result;
	}

	/**
	  * Main
	  */
	public static void main(String args[]) {
		// Relative paths in args resolve against this directory, so it is printed first.
		System.out.println("user.dir: "+System.getProperty("user.dir"));
		for(String s : args) {
			System.out.println(new Date(System.currentTimeMillis()).toString()+" validate("+s+")="+validate(new File(s)));
		}
	}
}
