/*
 * Stand-in for the licence manager server, which can't be had here: a small SOAP endpoint on
 * 127.0.0.1 that answers GetLicense and GetLicenseReferences from the License XML files of a folder.
 */
package org.n52.security.service.licman.stub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.soap.SOAPConstants;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.n52.security.service.licman.license.LicenseDocument;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.licman.protocol.GetLicenseDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesRequestType;
import org.n52.security.service.licman.protocol.GetLicenseReferencesResponseDocument;
import org.n52.security.service.licman.protocol.GetLicenseResponseDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xacml1.context.AttributeType;
import org.xacml1.context.RequestType;
import org.xacml1.context.ResourceType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each posted envelope in its own SOAP version; an unknown licence id or request is
 * answered with a SOAP fault.
 */
public class LicenseManagerStub {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerStub.class);

	private static final String SUBJECT_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";

	/* member variables */
	private List<LicenseType> mLicenses = new ArrayList<LicenseType>();
	private HttpServer mServer;

	/* methods */
	public LicenseManagerStub(int pPort, File pLicenseFolder) throws IOException, XmlException {
		/* read the licences */
		File[] lFiles = pLicenseFolder.listFiles((pDir, pName) -> pName.endsWith(".xml"));
		Arrays.sort(lFiles);
		for (File lFile : lFiles) {
			mLicenses.add(LicenseDocument.Factory.parse(lFile).getLicense());
		}

		/* start the server */
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Usage: LicenseManagerStub port licence-folder
	 */
	public static void main(String[] pArgs) throws Exception {
		LicenseManagerStub lStub = new LicenseManagerStub(Integer.parseInt(pArgs[0]), new File(pArgs[1]));
		System.out.println(lStub.mLicenses.size() + " licences served at " + lStub.getEndpoint());
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange pExchange) throws IOException {
		SOAPConstants lConstants = SOAPConstants.SOAP11_CONSTANTS;
		SOAPEnvelope lResponse;
		int lStatus = 200;
		try {
			/* read the request envelope */
			SOAPEnvelope lRequest = new Message(pExchange.getRequestBody(), false,
					pExchange.getRequestHeaders().getFirst("Content-Type"), null).getSOAPEnvelope();
			lConstants = lRequest.getSOAPConstants();

			/* answer its first body element in the same SOAP version; parsed through the generated
			 * types' own type system, as the context type loader does not see its metadata */
			XmlObject lAnswer = this.answer(GetLicenseDocument.type.getTypeSystem().parse(lRequest.getFirstBody().getAsDOM(), null, null));
			lResponse = new SOAPEnvelope(lConstants);
			lResponse.getBody().addDocument((Document) lAnswer.getDomNode());
		} catch (Exception e) {
			LOG.warn(e.getMessage());
			lResponse = new SOAPEnvelope(lConstants);
			lResponse.addBodyElement(new SOAPFault(new AxisFault(e.getMessage())));
			lStatus = 500;
		}
		/* serialize in the request's SOAP version, the fault included */
		Message lMessage = new Message(lResponse);
		lMessage.setMessageContext(new MessageContext(null));
		lMessage.getMessageContext().setSOAPConstants(lConstants);
		byte[] lBytes = lMessage.getSOAPPartAsBytes();
		pExchange.getResponseHeaders().set("Content-Type", lConstants.getContentType() + "; charset=utf-8");
		pExchange.sendResponseHeaders(lStatus, lBytes.length);
		pExchange.getResponseBody().write(lBytes);
		pExchange.close();
	}

	private XmlObject answer(XmlObject pRequest) {
		if (pRequest instanceof GetLicenseDocument) {
			String lId = ((GetLicenseDocument) pRequest).getGetLicense().getAssertionIDRefArray(0);
			for (LicenseType lLicense : mLicenses) {
				if (lLicense.getID().equals(lId)) {
					GetLicenseResponseDocument lResponse = GetLicenseResponseDocument.Factory.newInstance();
					lResponse.addNewGetLicenseResponse().setLicense(lLicense);
					return lResponse;
				}
			}
			throw new IllegalArgumentException("No license with id '" + lId + "'");
		}
		if (pRequest instanceof GetLicenseReferencesDocument) {
			GetLicenseReferencesRequestType lQuery = ((GetLicenseReferencesDocument) pRequest).getGetLicenseReferences();
			GetLicenseReferencesResponseDocument lResponse = GetLicenseReferencesResponseDocument.Factory.newInstance();
			GetLicenseReferencesResponseDocument.GetLicenseReferencesResponse lReferences = lResponse.addNewGetLicenseReferencesResponse();
			for (LicenseType lLicense : mLicenses) {
				if (this.matches(lQuery, lLicense)) {
					lReferences.addNewLicenseReference().setAssertionIDRef(lLicense.getID());
				}
			}
			return lResponse;
		}
		throw new IllegalArgumentException("Unknown request " + pRequest.getDomNode().getFirstChild().getNodeName());
	}

	/**
	 * A licence matches an id request by id, a policy query by subject and resource attribute, an
	 * attribute query by its subject-id; with no query every licence matches.
	 */
	private boolean matches(GetLicenseReferencesRequestType pQuery, LicenseType pLicense) {
		if (pQuery.isSetAssertionIDRequest()) {
			return Arrays.asList(pQuery.getAssertionIDRequest().getAssertionIDRefArray()).contains(pLicense.getID());
		}
		if (pQuery.isSetXACMLPolicyQuery()) {
			RequestType lRequest = pQuery.getXACMLPolicyQuery().getRequest();
			List<AttributeType> lResources = new ArrayList<AttributeType>();
			for (ResourceType lResource : pLicense.getResourceArray()) {
				lResources.addAll(Arrays.asList(lResource.getAttributeArray()));
			}
			return this.matches(lRequest.getSubjectArray(0).getAttributeArray(0), Arrays.asList(pLicense.getSubject().getAttributeArray()))
					&& this.matches(lRequest.getResource().getAttributeArray(0), lResources);
		}
		if (pQuery.isSetAttributeQuery()) {
			String lName = pQuery.getAttributeQuery().getSubject().getNameID().getStringValue();
			return this.holds(Arrays.asList(pLicense.getSubject().getAttributeArray()), SUBJECT_ID, lName);
		}
		return true;
	}

	/**
	 * A marker element (AnySubject, AnyResource) in the asked value matches every licence.
	 */
	private boolean matches(AttributeType pAsked, List<AttributeType> pHeld) {
		XmlCursor lCursor = pAsked.getAttributeValue().newCursor();
		boolean lAny = lCursor.toFirstChild();
		lCursor.dispose();
		return lAny || this.holds(pHeld, pAsked.getAttributeId(), this.text(pAsked));
	}

	private boolean holds(List<AttributeType> pHeld, String pAttributeId, String pValue) {
		for (AttributeType lAttribute : pHeld) {
			if (lAttribute.getAttributeId().equals(pAttributeId) && this.text(lAttribute).equals(pValue)) {
				return true;
			}
		}
		return false;
	}

	private String text(AttributeType pAttribute) {
		XmlCursor lCursor = pAttribute.getAttributeValue().newCursor();
		String lText = lCursor.getTextValue().trim();
		lCursor.dispose();
		return lText;
	}

}
