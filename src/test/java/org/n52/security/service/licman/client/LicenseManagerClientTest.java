/*
 * Exercises the lookups of LicenseManagerClient and the call and parse methods of SOAPClient. All
 * tests share one LicenseManagerStub, started before the first test and stopped after the last.
 * Results are reduced to lists of ids by the ids helper and compared with the ids of the licences
 * in stubs/licenses.
 */
package org.n52.security.service.licman.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.service.licman.Subject;
import org.n52.security.service.licman.license.LicenseReferenceType;
import org.n52.security.service.licman.protocol.GetLicenseResponseDocument;
import org.n52.security.service.licman.stub.LicenseManagerStub;
import org.w3c.dom.Document;

/**
 * Each call of the client and of SOAPClient, against the stand-in licence manager with the
 * licences in stubs/licenses.
 */
public class LicenseManagerClientTest {

	private static LicenseManagerStub sStub;
	private static LicenseManagerClient sClient;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port, and getEndpoint reports the one actually bound,
		// so the client is created only after the stub has started.
		sStub = new LicenseManagerStub(0, new File("stubs/licenses"));
		sClient = new LicenseManagerClient(sStub.getEndpoint());
	}

	@AfterClass
	public static void stopStub() {
		sStub.stop();
	}

	@Test
	public void getLicense() throws Exception {
		String lLicense = sClient.getLicense("LIC_2").xmlText();
		assertTrue(lLicense, lLicense.contains("ID=\"LIC_2\"") && lLicense.contains(">bob<"));
	}

	@Test
	public void getLicenseReference() throws Exception {
		assertEquals("LIC_3", sClient.getLicenseReference("LIC_3").getAssertionIDRef());
	}

	@Test
	public void getLicenseReferencesForSubjectAndResource() throws Exception {
		assertEquals(Arrays.asList("LIC_1"), ids(sClient.getLicenseReferences("alice", "maps/roads")));
		// With a null resource the stub is asked with the AnyResource marker, which matches every
		// licence, so only the subject bob filters, leaving LIC_2.
		assertEquals(Arrays.asList("LIC_2"), ids(sClient.getLicenseReferences("bob", null)));
	}

	@Test
	public void getLicenseReferencesForSubjectWithItsOwnDesignator() throws Exception {
		// The stub compares both the attribute id and the trimmed value, so only a licence with
		// role "staff" and resource maps/rivers matches.
		Subject lSubject = new Subject("staff", "urn:oasis:names:tc:xacml:2.0:subject:role");
		assertEquals(Arrays.asList("LIC_3"), ids(sClient.getLicenseReferences(lSubject, "maps/rivers")));
	}

	@Test
	public void getLicenseReferencesResponseDocument() throws Exception {
		assertEquals(Arrays.asList("LIC_2"), ids(sClient.getLicenseReferencesResponseDocument("bob", "maps/roads")
				.getGetLicenseReferencesResponse().getLicenseReferenceArray()));
	}

	@Test
	public void getLicenseReferencesForSamlSubject() throws Exception {
		assertEquals(Arrays.asList("LIC_1"), ids(sClient.getLicenseReferences("alice")));
		// All three licences are expected, in the order the stub sorted the licence files, so the
		// order is part of the check.
		assertEquals(Arrays.asList("LIC_1", "LIC_2", "LIC_3"), ids(sClient.getLicenseReferences((String) null)));
	}

	@Test
	public void executeSOAPCallWithRawSoap11Envelope() throws Exception {
		String lEnvelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<GetLicense xmlns=\"http://n52.org/security/service/licman/protocol\" ID=\"ID_1\" Version=\"1.0\" IssueInstant=\"2026-01-01T00:00:00Z\">"
				+ "<a:AssertionIDRef xmlns:a=\"urn:oasis:names:tc:SAML:2.0:assertion\">LIC_1</a:AssertionIDRef></GetLicense></s:Body></s:Envelope>";
		// The stub answers in the request's own SOAP version, so this 1.1 envelope gets a 1.1
		// reply whose body parses as GetLicenseResponse.
		SOAPClient lClient = new SOAPClient(SOAPClient.SOAP_VERSION_1_1, 10000);
		assertEquals("LIC_1", GetLicenseResponseDocument.Factory.parse(lClient.executeSOAPCall(lEnvelope, sStub.getEndpoint(), null))
				.getGetLicenseResponse().getLicense().getID());
	}

	@Test
	public void executeCallWithEngineConfigurationResource() throws Exception {
		Document lRequest = new XMLBeansRequestBuilder().createGetLicenseRequest("LIC_3");
		assertEquals("LIC_3", GetLicenseResponseDocument.Factory.parse(new SOAPClient().executeCall(lRequest, sStub.getEndpoint(), "/client-config.wsdd"))
				.getGetLicenseResponse().getLicense().getID());
	}

	@Test
	public void createParsesNamespaceAware() throws Exception {
		// A namespace URI and a local name exist only after namespace-aware parsing.
		Document lDocument = new SOAPClient().create("<p:a xmlns:p=\"urn:x\"/>");
		assertEquals("urn:x", lDocument.getDocumentElement().getNamespaceURI());
		assertEquals("a", lDocument.getDocumentElement().getLocalName());
	}

	/**
	 * Keeps array order, so list equality also checks the count and the order of the references.
	 */
	private static List<String> ids(LicenseReferenceType[] pReferences) {
		List<String> lIds = new ArrayList<String>();
		for (LicenseReferenceType lReference : pReferences) {
			lIds.add(lReference.getAssertionIDRef());
		}
		return lIds;
	}

}
