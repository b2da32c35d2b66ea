/*
 * Turns a best-seller XML response into a list of categories using DOM and XPath. When any
 * SectionName element exists, the first entry stands for the current section, with the text of the
 * bestsellers SectionName as both its id and name. Each bestsellers/subsections element then adds
 * one subsection entry. A parse or XPath failure is printed, and the entries collected so far are
 * returned.
 */
package com.telvalor.utils;

import com.telvalor.Constants;
import com.telvalor.model.BestSellerCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BestSellersResponseParser {

	private static final String TAG = "HTTPresponseParser";

	private static final String ENCODING = "UTF-8";
	
	
	/**
	 * Configured once in the constructor and reused to create a DocumentBuilder on each call.
	 */
	DocumentBuilderFactory builderFactory;
	XmlPullParser xpp;
	
	
	public BestSellersResponseParser()
	{
		try {
			xpp=XmlPullParserFactory.newInstance().newPullParser();
			builderFactory = DocumentBuilderFactory.newInstance();		
			builderFactory.setNamespaceAware(true);
			// Refuse DOCTYPE declarations so external entities are never resolved.
			try {
				// This setFeature call has its own try, so a parser that rejects the feature still
				// leaves the factory usable; the error is only printed.
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the best seller section and its subsections from the response.
	 *
	 * @param response
	 * @return the categories found, empty if parsing failed
	 */
	public ArrayList<BestSellerCategory> getBestSellersList(InputStream response) {
		
		ArrayList<BestSellerCategory> BestSellersList = new ArrayList<BestSellerCategory>();
		BestSellerCategory category;
		
		Document document;
		Node item;
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		
		try {
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			document = builder.parse(response);

			// Only whether any SectionName exists is tested here. The text used comes from the
			// bestsellers query, whose string value is the text of its first matching node.
			NodeList items = (NodeList) xpath.evaluate("//SectionName", document, XPathConstants.NODESET);
			
			if (items.getLength() > 0)
			{
			
				String sectionName        = xpath.evaluate("//bestsellers/SectionName", document, XPathConstants.STRING).toString();
				
				category = new BestSellerCategory();
				category.nodeid     = sectionName;
				category.name       = sectionName;
				// The section entry is the current node; subsections get the subsection kind.
				category.nodetype = Constants.BEST_SELLER_CATEGORY_CURRENT_NODE;
				
				BestSellersList.add(category);
			}
			
			items = (NodeList) xpath.evaluate("//bestsellers/subsections", document, XPathConstants.NODESET);
			
			for(int i = 0; i < items.getLength(); i++) {
				
				item   = items.item(i);
				// Each subsection is detached from the document. The relative queries then read
				// the text of the first nodeid and name elements below it.
				item.getParentNode().removeChild(item);
				
				String nodeid     = xpath.evaluate(".//nodeid", item, XPathConstants.STRING).toString();
				String name       = xpath.evaluate(".//name", item, XPathConstants.STRING).toString();
				
				category = new BestSellerCategory();
				category.nodeid     = nodeid;
				category.name       = name;
				category.nodetype   = Constants.BEST_SELLER_CATEGORY_SUBSECTION_NODE;
				
				BestSellersList.add(category);
			} 
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} 
		
		// After a failure the list holds only the entries added before it, possibly none.
		return BestSellersList;
	}

	
}
