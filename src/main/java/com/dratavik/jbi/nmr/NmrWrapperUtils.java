package com.dratavik.jbi.nmr;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Builds a JBI WSDL 1.1 wrapper document; init must run first, since every add method appends to
 * the root element that init creates.
 */
public class NmrWrapperUtils
{
	//TODO: store these values in a utility class
	private static final String WRAPPER_DEFAULT_NAMESPACE_PREFIX = "tns";
	private static final String WRAPPER_DEFAULT_NAMESPACE = "http://java.sun.com/xml/ns/jbi/wsdl-11-wrapper";
	private static final String WRAPPER_MESSAGE = "jbi:message";
	private static final String WRAPPER_ATTRIBUTE_VERSION = "version";
	private static final String WRAPPER_ATTRIBUTE_VERSION_VALUE = "1.0";
	private static final String WRAPPER_ATTRIBUTE_TYPE = "type";
	private static final String WRAPPER_ATTRIBUTE_NAME = "name";
	private static final String WRAPPER_PART = "jbi:part";
	
	private DocumentBuilder docBuilder;
	private Document doc;
	
	public void init( QName type, List<String> attribs )
	{
		// Starts a fresh document, so anything built by an earlier init is dropped.
		createNewMessage();
		
	    // <jbi:message version='1.0' type='<QName> name='<name> >
		Element msgWrapper = doc.createElementNS( WRAPPER_DEFAULT_NAMESPACE, WRAPPER_MESSAGE );
		msgWrapper.setAttribute( WRAPPER_ATTRIBUTE_VERSION, WRAPPER_ATTRIBUTE_VERSION_VALUE );
		
		//add type attribute
	    //get prefix
	    String prefix = type.getPrefix();
	    if ( prefix == null || prefix.length() == 0 )
	    {
	      // if no prefix exists, then pick a default
	      prefix = WRAPPER_DEFAULT_NAMESPACE_PREFIX;
	    }
	    System.out.println( "Prefix: " + prefix + " NamespaceURI: " + type.getNamespaceURI() );
	    //set type attribute
	    msgWrapper.setAttribute( WRAPPER_ATTRIBUTE_TYPE, ( prefix + ":" + type.getLocalPart() ) );
	    
	    // declare the prefix namespace, then add name attribute
	    msgWrapper.setAttribute( "xmlns:" + prefix, type.getNamespaceURI() );
	    if( null != attribs )
	    {
	    	for( String name: attribs )
	    	{
	    		msgWrapper.setAttribute( WRAPPER_ATTRIBUTE_NAME, name );
	    	}
	    }
	    
	    // The wrapper becomes the document element, which the add methods look up.
	    doc.appendChild( msgWrapper );
	}
	
	public void addPart( String partName, String part )
	{
		List<String> list = new ArrayList<String>();
		list.add( part );
		
		// A single value without a container element.
		addParts( null, partName, list );
	}
	
	/**
	 * Given a string representation of the content - parse into an xml document and
	 * import into current doc
	 * 
	 * @param xml
	 */
	public void addComplexType( String xml )
	{
		Element root = doc.getDocumentElement();
        Element jbipart = doc.createElementNS( WRAPPER_DEFAULT_NAMESPACE, WRAPPER_PART );
        
        Element content = null;
        try
        {
            // A separate factory parses the caller's content with external entities and external
            // DTD loading switched off.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs from the incoming content
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            Document document = factory.newDocumentBuilder().parse( new InputSource( new StringReader( xml ) ) );
            content = document.getDocumentElement();
        }
        catch( Exception e )
        {
        	throw new IllegalArgumentException( "Could not parse the complex type content", e );
        }
        
        // importNode makes a deep copy owned by doc; a node parsed into another Document cannot be
        // appended here directly.
        jbipart.appendChild( doc.importNode( content, true ) );
        root.appendChild( jbipart );
	}
	
	public void addEmptyPart()
	{
		Element root = doc.getDocumentElement();
		Element jbiElement = doc.createElementNS( WRAPPER_DEFAULT_NAMESPACE, WRAPPER_PART );
		root.appendChild( jbiElement );
	}
	
	
	/**
	 * Each call adds its own jbi:part; an optional listName element sits between the part and its
	 * values.
	 */
	public void addParts( String listName, String partName, List<String> parts )
	{
		Element root = doc.getDocumentElement();
		//  <jbi:part>
		Element jbiElement = doc.createElementNS( WRAPPER_DEFAULT_NAMESPACE, WRAPPER_PART );
		root.appendChild( jbiElement );
		
		//check if a container element needs to be created
		//ie: <name> as a container
		// <jbi:part>
		//   <name>
		//     <part>
		//   </name>
		// </jbi:part>
		Element listElement = jbiElement;
		if( null != listName )
		{
			System.out.println( "Adding ListName element: " + listName );
			// Created without a namespace, unlike the jbi:part wrapper.
			Element element = doc.createElement( listName );
			jbiElement.appendChild( element );
			listElement = element;
		}
		
		for( String part : parts )
		{
			System.out.println( "Part: " + part );
			if( null != partName )
			{
				Element element = doc.createElement( partName );
				// Set as text content, so markup in the string is serialized escaped rather than
				// as child elements.
				element.setTextContent( part );
				listElement.appendChild( element );
			}
			else
			{
				listElement.appendChild( doc.createTextNode( part ) );
			}
		}
	}
	
	/** 
	 * Serializes the current XML document to a string. The document is
	 * normalized before it is transformed.
	 *
	 * @return String		-- xml representing the contents of our XML document,
	 *                         or null if there is no document or the transform fails.
	 */
	public String getResult()
	{
		String result = null;
		
		if( null != doc )
		{
			try
			{
				TransformerFactory tFactory = TransformerFactory.newInstance();
				// With no stylesheet this is an identity copy into the writer.
				Transformer transformer = tFactory.newTransformer();
				StringWriter sw = new StringWriter();
				StreamResult strResult = new StreamResult( sw );
				
				// Merges adjacent text nodes so the output matches the built content.
				doc.normalize();
				DOMSource sr = new DOMSource( doc );
				
				transformer.transform( sr, strResult );
				
				result = sw.getBuffer().toString();
			}
			catch( TransformerException ex )
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	private void createNewMessage()
	{
		try
		{
			// Built once and reused across messages; setDocBuilder can supply one.
			if( docBuilder == null )
			{	
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				docBuilder = factory.newDocumentBuilder();
			}
			
			// If builder creation fails, doc keeps its previous value.
			doc = docBuilder.newDocument();
			
		}
		catch( ParserConfigurationException e )
		{
			e.printStackTrace();        
		}
	}
	
	

	
	/***** Accessors *****/
	
	DocumentBuilder getDocBuilder()
	{
		return docBuilder;
	}

	void setDocBuilder( DocumentBuilder docBuilder )
	{
		this.docBuilder = docBuilder;
	}

	Document getDoc()
	{
		return doc;
	}

	void setDoc( Document doc )
	{
		this.doc = doc;
	}
}
