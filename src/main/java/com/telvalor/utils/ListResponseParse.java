/*
 * Parses XML responses that describe lists into model objects using DOM and XPath. The constructor
 * sets up a namespace-aware document builder factory that refuses DTDs, and both parsing methods
 * build their documents from it. getLists reads list elements into List objects with an id, an
 * item count, a name, owner data and a type. getBBLists reads the same element name into Listmania
 * objects with an id, title, description, owner data and type. Each method detaches every list
 * node before querying it and drops entries missing listid (getLists) or name (getBBLists).
 * Neither method keeps state between calls.
 */
package com.telvalor.utils;

import android.util.Log;

import com.telvalor.model.List;
import com.telvalor.model.Listmania;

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

public class ListResponseParse {
	XmlPullParser xpp;
	DocumentBuilderFactory builderFactory;
    
	  /**
	   * builderFactory is assigned only after the pull parser is created, so if that step throws,
	   * the trace is printed and builderFactory stays null, while both parsing methods depend on
	   * it being set.
	   */
	  public ListResponseParse() {
		 try {
		      XmlPullParserFactory pullParserFactory;
		      pullParserFactory = XmlPullParserFactory.newInstance();
		      xpp = pullParserFactory.newPullParser();
		      
		      
		      builderFactory = DocumentBuilderFactory.newInstance();
		 
		      builderFactory.setNamespaceAware(true);
		      // Refuse DTDs so external entities in responses are never resolved
		      try {
		          builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		      } catch (ParserConfigurationException e) {
		          // Fallback when the factory does not recognise the feature: entity references
		          // are left unexpanded instead of the DTD being rejected.
		          builderFactory.setExpandEntityReferences(false);
		      }
		      
	    } catch (XmlPullParserException e) {
	       e.printStackTrace();
	       }
	  }

	  /**
	   * Returns lists in document order. Parse, I/O and XPath errors are printed and the lists
	   * gathered so far are returned, so an unreadable response gives an empty list.
	   */
	  public ArrayList<List> getLists(InputStream response){
		
		ArrayList<List> ListmaniaList = new ArrayList<List>();

	    XPath xpath = XPathFactory.newInstance().newXPath();
 
		try {

		    DocumentBuilder builder = builderFactory.newDocumentBuilder();
		
		    Document document = builder.parse(response);
		
		    // Every list element in the document counts, however deeply it is nested.
		    NodeList items = (NodeList) xpath.evaluate("//list", document, XPathConstants.NODESET);
		    
			for (int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				// The node is detached before its fields are read. Each relative .// lookup
				// returns the text of the first matching descendant, or an empty string when there
				// is none.
				item.getParentNode().removeChild(item);
				
				List listmania = new List();
				listmania.listId = xpath.evaluate(".//listid",item, XPathConstants.STRING).toString();
				Log.d("Parse",xpath.evaluate(".//totalItems",item, XPathConstants.STRING).toString());
				String totalitems = xpath.evaluate(".//totalItems",item, XPathConstants.STRING).toString();
				// A missing totalItems counts as 0. A non-numeric value such as "12a" throws
				// NumberFormatException, which is not among the caught exceptions and so leaves
				// the method.
				if (totalitems.length() > 0){
					listmania.totalItems = Integer.parseInt(totalitems);
				} else {
	    		listmania.totalItems = 0;
	    		}
				listmania.ListName = xpath.evaluate(".//listname",item, XPathConstants.STRING).toString();
				listmania.owner = xpath.evaluate(".//owner",item, XPathConstants.STRING).toString();
				listmania.ownerUrl = xpath.evaluate(".//authorURL",item, XPathConstants.STRING).toString();
				listmania.type = xpath.evaluate(".//listtype",item, XPathConstants.STRING).toString();
				// Entries without a listid are dropped only after parsing, so their totalItems
				// must still be numeric or empty.
				if (!listmania.listId.equals("")){
					ListmaniaList.add(listmania);
				}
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
		return ListmaniaList;
	}
	  /**
	   * Same parsing and error handling as getLists, but fills Listmania objects from id, name,
	   * description, author, authorURL and type. None of these fields is parsed as a number.
	   */
	  public ArrayList<Listmania> getBBLists(InputStream response){
			ArrayList<Listmania> ListmaniaList = new ArrayList<Listmania>();
		    XPath xpath = XPathFactory.newInstance().newXPath();
			try {
			    DocumentBuilder builder = builderFactory.newDocumentBuilder();
			    Document document = builder.parse(response);
			    NodeList items = (NodeList) xpath.evaluate("//list", document, XPathConstants.NODESET);
			    
				for (int i = 0; i < items.getLength(); i++) {
					Node item = items.item(i);
					item.getParentNode().removeChild(item);
					
					Listmania listmania = new Listmania();
					listmania.nodeid = xpath.evaluate(".//id",item, XPathConstants.STRING).toString();
					listmania.Title = xpath.evaluate(".//name",item, XPathConstants.STRING).toString();
					listmania.description = xpath.evaluate(".//description",item, XPathConstants.STRING).toString();
					listmania.owner = xpath.evaluate(".//author",item, XPathConstants.STRING).toString();
					listmania.ownerUrl = xpath.evaluate(".//authorURL",item, XPathConstants.STRING).toString();
					listmania.type = xpath.evaluate(".//type",item, XPathConstants.STRING).toString();
					
					// An entry is kept only when name is non-empty, so one with an id but no name
					// is dropped.
					if (!listmania.Title.equals("")){
						ListmaniaList.add(listmania);
					}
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
			return ListmaniaList;
		}
	  

}
