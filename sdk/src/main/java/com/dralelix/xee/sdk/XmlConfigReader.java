/*
 * Parses an XML text into a DOM once and looks up elements and attributes in it. parse must run
 * before the instance lookups, which read document; the static helpers work on any node passed in.
 * Any error during parsing leaves through rethrow as the same exception object.
 */
package com.dralelix.xee.sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class XmlConfigReader
{
  private String    xmlText;
  private Document  document;

  public XmlConfigReader (String text)
  {
    this.xmlText = text;
  }

  /**
   * IOUtils.toInputStream without a charset uses the platform default encoding. normalize merges
   * adjacent text nodes under the root.
   */
  final void parse () throws SAXException, ParserConfigurationException, IOException
  {
    try
    {
      InputStream stream = IOUtils.toInputStream(this.xmlText);

 	  
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      try
      {
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (ParserConfigurationException unsupported)
      {
        // parsers without these features do not resolve external entities
      }
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      this.document = dBuilder.parse(stream);
      
      this.document.getDocumentElement().normalize();
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }
  
  /**
   * The tag must occur exactly once in the whole document. No match or several matches throw a
   * DOMException whose code is the match count cast to short, so two matches give code 2. A
   * missing attribute on the single element gives "", as DOM getAttribute does.
   */
  final String getAttributeValue(String attributeName, String tag){
	  
	  String result = null;
	  NodeList list = document.getElementsByTagName(tag);

	  
	  if (list.getLength() == 1)
	  {
		  Node node = list.item(0);
		  Element element = (Element) node;
		  result = element.getAttribute(attributeName);
	  }
	  else
	  {
		  if (list.getLength() <= 0)
		  {

			  throw new DOMException((short)list.getLength(), "Attribute not found");
		  }
		  else
		  {
			  throw new DOMException((short)list.getLength(), "Duplicated attribute");
		  }
	  }
	  
	  return result;
  }
  
  /**
   * The node must be an Element, or the cast throws ClassCastException.
   */
  static String getAttribute(Node node, String attributeName) {
	  
	  Element element = (Element) node;
	  String result = element.getAttribute(attributeName);
	  
	  return result; 
  }

  /**
   * Reads the attribute from the node's parent, which must also be an Element.
   */
  static String getParentAttribute(Node node, String attributeName) {
	  
	  Element element = (Element) node;
	  Element parent = (Element) element.getParentNode();
	  String result = parent.getAttribute(attributeName);
	  
	  return result; 
  }
  
  /**
   * The NodeList is live and in document order.
   */
  final NodeList getElements(String tag){
	  
	  NodeList result = null;
	  
	  result = document.getElementsByTagName(tag);
	  return result;
  }
  
  /**
   * Looks only at direct children and takes the first whose node name equals child. It returns
   * null when there is no such child or it lacks the attribute, unlike getAttribute, which gives
   * "".
   */
  final String getChildAttributeValue(Node node, String child, String attribute)
  {
	  String result = null;
	  Node item = null;
	  NodeList list = node.getChildNodes();
	  for (int i = 0; i < list.getLength(); i++) {
		  Node cnode = list.item(i);
		  String name = cnode.getNodeName();
		  
		  if (name.equals(child)) {
			  item = cnode;
			  break;
		  }
	  }
	  
	  if (item != null) {
		  NamedNodeMap aMap = item.getAttributes();
		  for (int i=0; i<aMap.getLength(); i++) {
		      Node attr = aMap.item(i);
		      if (attr.getNodeName().equals(attribute)) {
		    	  result = aMap.item(i).getNodeValue();
		    	  break;
		      }
		  }
	  }
	  
	  return result;
  }
  /**
   * The cast to T is erased, so the original exception is thrown, checked or not. The
   * RuntimeException return type lets callers write throw rethrow(...); the method never returns
   * normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(
      Throwable exception) throws T
  {
    throw (T) exception;
  }
}
