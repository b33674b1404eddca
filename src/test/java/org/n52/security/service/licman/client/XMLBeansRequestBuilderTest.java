package org.n52.security.service.licman.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.n52.security.service.licman.Subject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The request rules of XMLBeansRequestBuilder, read from the built DOM.
 */
public class XMLBeansRequestBuilderTest {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String CONTEXT = "urn:oasis:names:tc:xacml:1.0:context";
	private static final String POLICY = "urn:oasis:names:tc:xacml:1.0:policy";
	private static final String ROLE = "urn:oasis:names:tc:xacml:2.0:subject:role";

	private final XMLBeansRequestBuilder mBuilder = new XMLBeansRequestBuilder();

	@Test
	public void getLicenseCarriesTheLicenseIdAsAssertionIDRef() {
		Document lDocument = mBuilder.createGetLicenseRequest("LIC_7");
		assertEquals("LIC_7", text(lDocument.getElementsByTagNameNS(SAML, "AssertionIDRef").item(0)));
	}

	@Test
	public void policyQueryCarriesSubjectAndResourceAsTextValues() {
		NodeList lAttributes = mBuilder.createGetLicenseReferenceRequest(new Subject("staff", ROLE), "maps/rivers")
				.getElementsByTagNameNS(CONTEXT, "Attribute");
		assertEquals(ROLE, ((Element) lAttributes.item(0)).getAttribute("AttributeId"));
		assertEquals("staff", text(lAttributes.item(0).getFirstChild()));
		assertEquals("maps/rivers", text(lAttributes.item(1).getFirstChild()));
	}

	@Test
	public void policyQueryWithNullsCarriesTheAnyMarkers() {
		Document lDocument = mBuilder.createGetLicenseReferenceRequest(null, null);
		assertEquals(1, lDocument.getElementsByTagNameNS(POLICY, "AnySubject").getLength());
		assertEquals(1, lDocument.getElementsByTagNameNS(POLICY, "AnyResource").getLength());
	}

	@Test
	public void samlSubjectRequestHoldsTheNameOrStaysEmpty() {
		assertFalse(mBuilder.createGetLicenseReferenceRequest((String) null).getDocumentElement().hasChildNodes());
		Document lDocument = mBuilder.createGetLicenseReferenceRequest("alice");
		assertEquals("alice", text(lDocument.getElementsByTagNameNS(SAML, "NameID").item(0)));
	}

	/* the XMLBeans DOM has no getTextContent */
	private static String text(Node pElement) {
		return pElement.getFirstChild().getNodeValue();
	}

}
