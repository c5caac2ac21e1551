/*
 * Tests NmrWrapperUtils by building a message through its init and add methods, then parsing
 * getResult() with a namespace-aware DOM parser and asserting on the resulting tree. The helpers
 * work as a chain: result() parses the output, children() keeps only element nodes, and parts()
 * adds the check that every child of the root is a jbi:part. The tests fix the call order the
 * class needs: init comes first, adds append parts in call order, and a second init starts an
 * empty message. Before any init, getResult() returns null.
 */
package com.dratavik.jbi.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class NmrWrapperUtilsTest
{
	/**
	 * The root message element and every part are expected in this namespace.
	 */
	private static final String JBI = "http://java.sun.com/xml/ns/jbi/wsdl-11-wrapper";
	private static final String TYPE_NS = "urn:example:orders";
	
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards; only the
	 * external-entity test uses it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * JUnit 4 creates a new test-class instance for each test method, so every test starts with an
	 * unused utils.
	 */
	private final NmrWrapperUtils utils = new NmrWrapperUtils();
	
	/** Parses getResult() namespace-aware and returns the root element. */
	private Element result() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( true );
		// Without namespace awareness, getNamespaceURI and getLocalName return null, so every
		// namespace assertion in these tests would fail.
		return factory.newDocumentBuilder().parse( new InputSource( new StringReader( utils.getResult() ) ) ).getDocumentElement();
	}
	
	/**
	 * Skips text, whitespace and comment nodes, so index 0 is the first element even if the output
	 * is indented.
	 */
	private static List<Element> children( Node node )
	{
		List<Element> list = new ArrayList<Element>();
		for( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			if( child.getNodeType() == Node.ELEMENT_NODE )
			{
				list.add( (Element) child );
			}
		}
		return list;
	}
	
	/** The message's jbi:part elements, checked to be all it holds. */
	private List<Element> parts() throws Exception
	{
		// A root child that is not jbi:part fails the test here, so callers can index the list
		// knowing it holds only parts.
		List<Element> parts = children( result() );
		for( Element part : parts )
		{
			assertEquals( JBI, part.getNamespaceURI() );
			assertEquals( "part", part.getLocalName() );
		}
		return parts;
	}
	
	private void init()
	{
		// A null second argument means the root gets no name attribute, as
		// noNameAttributeWithoutAttribs checks.
		utils.init( new QName( TYPE_NS, "placeOrder" ), null );
	}
	
	@Test
	public void initStartsMessageOfType() throws Exception
	{
		utils.init( new QName( TYPE_NS, "placeOrder" ), Arrays.asList( "order" ) );
		Element root = result();
		assertEquals( JBI, root.getNamespaceURI() );
		assertEquals( "message", root.getLocalName() );
		assertEquals( "1.0", root.getAttribute( "version" ) );
		assertEquals( "tns:placeOrder", root.getAttribute( "type" ) );
		assertEquals( TYPE_NS, root.lookupNamespaceURI( "tns" ) );
		assertEquals( "order", root.getAttribute( "name" ) );
		assertTrue( children( root ).isEmpty() );
	}
	
	@Test
	public void addPartWrapsOneEscapedValue() throws Exception
	{
		init();
		// The markup must come back as text content and not as child elements, so the value has to
		// be escaped.
		utils.addPart( "note", "<b>x</b>" );
		Element note = children( parts().get( 0 ) ).get( 0 );
		assertEquals( "note", note.getNodeName() );
		assertEquals( "<b>x</b>", note.getTextContent() );
		assertTrue( children( note ).isEmpty() );
	}
	
	@Test
	public void addPartsPutsValuesInContainer() throws Exception
	{
		init();
		utils.addParts( "items", "item", Arrays.asList( "apple", "pear" ) );
		Element items = children( parts().get( 0 ) ).get( 0 );
		assertEquals( "items", items.getNodeName() );
		List<Element> values = children( items );
		assertEquals( 2, values.size() );
		assertEquals( "item", values.get( 0 ).getNodeName() );
		assertEquals( "apple", values.get( 0 ).getTextContent() );
		assertEquals( "pear", values.get( 1 ).getTextContent() );
	}
	
	@Test
	public void addEmptyPartAddsPartWithNoContent() throws Exception
	{
		init();
		utils.addEmptyPart();
		List<Element> parts = parts();
		assertEquals( 1, parts.size() );
		// hasChildNodes is false only if the part holds no whitespace text either.
		assertFalse( parts.get( 0 ).hasChildNodes() );
	}
	
	@Test
	public void addComplexTypeImportsFragment() throws Exception
	{
		init();
		utils.addComplexType( "<o:order xmlns:o='urn:o'><o:qty>2</o:qty></o:order>" );
		Element order = children( parts().get( 0 ) ).get( 0 );
		assertEquals( "urn:o", order.getNamespaceURI() );
		assertEquals( "order", order.getLocalName() );
		assertEquals( "2", order.getTextContent() );
	}
	
	@Test( expected = IllegalArgumentException.class )
	public void addComplexTypeRejectsMalformedXml()
	{
		init();
		// An unclosed root element must surface as IllegalArgumentException, not as a parser
		// exception.
		utils.addComplexType( "<order>" );
	}
	
	@Test
	public void getResultIsNullBeforeInit()
	{
		assertNull( utils.getResult() );
	}
	
	@Test
	public void typeUsesOwnPrefixInsteadOfTns() throws Exception
	{
		utils.init( new QName( TYPE_NS, "placeOrder", "ord" ), null );
		Element root = result();
		assertEquals( "ord:placeOrder", root.getAttribute( "type" ) );
		assertEquals( TYPE_NS, root.lookupNamespaceURI( "ord" ) );
		assertNull( root.lookupNamespaceURI( "tns" ) );
	}
	
	@Test
	public void noNameAttributeWithoutAttribs() throws Exception
	{
		init();
		assertFalse( result().hasAttribute( "name" ) );
	}
	
	@Test
	public void addPartsWithoutContainerOrPartName() throws Exception
	{
		init();
		utils.addParts( null, "item", Arrays.asList( "apple" ) );
		// With neither a container nor a part name, both values are written as bare text in one
		// part, so it reads "pearplum".
		utils.addParts( null, null, Arrays.asList( "pear", "plum" ) );
		List<Element> parts = parts();
		assertEquals( "item", children( parts.get( 0 ) ).get( 0 ).getNodeName() );
		assertEquals( "apple", parts.get( 0 ).getTextContent() );
		assertTrue( children( parts.get( 1 ) ).isEmpty() );
		assertEquals( "pearplum", parts.get( 1 ).getTextContent() );
	}
	
	@Test
	public void partsKeepTheirOrder() throws Exception
	{
		init();
		utils.addPart( "first", "1" );
		utils.addEmptyPart();
		utils.addComplexType( "<third/>" );
		List<Element> parts = parts();
		assertEquals( 3, parts.size() );
		assertEquals( "first", children( parts.get( 0 ) ).get( 0 ).getNodeName() );
		assertFalse( parts.get( 1 ).hasChildNodes() );
		assertEquals( "third", children( parts.get( 2 ) ).get( 0 ).getNodeName() );
	}
	
	@Test
	public void secondInitStartsOver() throws Exception
	{
		utils.init( new QName( TYPE_NS, "placeOrder" ), Arrays.asList( "order" ) );
		utils.addPart( "note", "old" );
		utils.init( new QName( TYPE_NS, "cancelOrder" ), null );
		Element root = result();
		assertEquals( "tns:cancelOrder", root.getAttribute( "type" ) );
		assertFalse( root.hasAttribute( "name" ) );
		assertTrue( children( root ).isEmpty() );
	}
	
	@Test
	public void complexTypeDoesNotResolveExternalEntity() throws Exception
	{
		File secret = tmp.newFile( "secret.txt" );
		Files.write( secret.toPath(), "SECRET-TEXT".getBytes( "UTF-8" ) );
		init();
		// The entity points at the temporary file through a file URI. The test passes only if the
		// file's text is absent from the output while the r element is still imported.
		utils.addComplexType( "<!DOCTYPE r [<!ENTITY x SYSTEM '" + secret.toURI() + "'>]><r>&x;</r>" );
		assertFalse( utils.getResult().contains( "SECRET-TEXT" ) );
		assertEquals( "r", children( parts().get( 0 ) ).get( 0 ).getNodeName() );
	}
}
