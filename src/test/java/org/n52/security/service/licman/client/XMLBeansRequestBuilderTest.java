package org.n52.security.service.licman.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The request rule that no client test reaches: a null subject and resource become the Any
 * markers of the XACML policy namespace.
 */
public class XMLBeansRequestBuilderTest {

	private static final String POLICY = "urn:oasis:names:tc:xacml:1.0:policy";

	@Test
	public void policyQueryWithNullsCarriesTheAnyMarkers() {
		Document lDocument = new XMLBeansRequestBuilder().createGetLicenseReferenceRequest(null, null);
		assertEquals(1, lDocument.getElementsByTagNameNS(POLICY, "AnySubject").getLength());
		assertEquals(1, lDocument.getElementsByTagNameNS(POLICY, "AnyResource").getLength());
	}

}
