/*
 * Builds DOM documents one element at a time and turns them into indented text. createDocument
 * supplies an empty Document. createElement and createElementWithText attach new children, with
 * optional attributes or a text node, to a parent you pass in. docToString then renders the
 * finished tree through an identity Transformer.
 */
package helpers

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

public class XMLWriteHelper {
	/**
	 * The element is appended to parent before its attributes are set, so it is already in the
	 * tree when returned; the default empty map adds no attributes.
	 */
	public static Element createElement(Document doc, Node parent, String name, Map<String,String> attrs = [:]) {
		Element element = doc.createElement(name)
		parent.appendChild(element)
		attrs.each {key,value ->
			element.setAttribute(key, value)
		}
		return element
	}
	
	public static Element createElementWithText(Document doc, Node parent, String name, String text, Map<String,String> attrs = [:]) {
		Element element = XMLWriteHelper.createElement(doc, parent, name, attrs)
		// The text becomes one text node appended after the new element's attributes, so it is the
		// element's whole content.
		element.appendChild(doc.createTextNode(text))
		return element
	}
	
	public static String docToString(Document doc) {
		StringWriter writer = new StringWriter()
		TransformerFactory transformerFactory = TransformerFactory.newInstance()
		Transformer transformer = transformerFactory.newTransformer()
		transformer.setOutputProperty(OutputKeys.INDENT,	"yes")
		transformer.setOutputProperty(OutputKeys.ENCODING,	"UTF-8")
		// This property is specific to the Apache-based serializer and sets two spaces per nesting
		// level; INDENT alone does not fix the width.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
		DOMSource source		= new DOMSource(doc)
		StreamResult result = new StreamResult(writer)
		transformer.transform(source,result)
		return writer.toString()
	}
	
	public static Document createDocument() {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance()
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder()
		return docBuilder.newDocument()
	}
}
