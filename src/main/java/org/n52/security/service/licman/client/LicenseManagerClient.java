/*
 * Talks to a license manager service over SOAP to fetch one license or a set of license
 * references. Each public method asks the builder for a request DOM and sends it through
 * executeCall. That method opens a fresh SOAPClient against the stored endpoint and returns the
 * first body element of the reply, which is then parsed into an XMLBeans response document.
 * Communication, parser setup and XML parse failures are logged and rethrown as
 * LicenseManagerClientException with the endpoint in the message. The endpoint and builder are set
 * at construction and not changed afterwards.
 */
package org.n52.security.service.licman.client;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;
import org.n52.security.service.licman.Subject;
import org.n52.security.service.licman.license.LicenseReferenceType;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.licman.protocol.GetLicenseReferencesResponseDocument;
import org.n52.security.service.licman.protocol.GetLicenseResponseDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LicenseManagerClient {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseManagerClient.class);
	/* member variables */
	private String mLicenseManagerEndpoint;
	/**
	 * The builder is fixed to the XMLBeans implementation, and every request document sent by this
	 * class comes from it.
	 */
	private RequestBuilder mBuilder = new XMLBeansRequestBuilder();
	
	/* methods */
	public LicenseManagerClient(String pLicenseManagerEndpoint) {
		// Stored without any check; it becomes the target address of every SOAP call and is quoted
		// in every error message.
		mLicenseManagerEndpoint = pLicenseManagerEndpoint;
	}
	
	/**
	 * Sends a GetLicense request for the id and returns the license element of the parsed
	 * response.
	 */
	public LicenseType getLicense(String pLicenseId) throws LicenseManagerClientException {
		if (LOG.isDebugEnabled()) { LOG.debug("getLicense()"); }
		
		/* build GetLicense request (xml beans) */
		Document lDocument = mBuilder.createGetLicenseRequest(pLicenseId);
		
		try {
			/* run soap call */
			Element lGetLicenseRes = this.executeCall(lDocument);

			/* parse the result */
			GetLicenseResponseDocument lGetLicenseResponseDocument = GetLicenseResponseDocument.Factory.parse(lGetLicenseRes);

			// Serializing the whole response only happens when debug logging is on, so normal runs
			// skip the cost.
			if (LOG.isDebugEnabled()) { LOG.debug("Retrieved license: " + lGetLicenseResponseDocument.xmlText()); }
			
			/* return the license */
			return lGetLicenseResponseDocument.getGetLicenseResponse().getLicense();
			
		} catch (CommunicationException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot retrieve License with id '"+ pLicenseId +"' from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during service request: "+ e.getMessage(), e);
		} catch (XmlException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot transform service response for License with id '"+ pLicenseId +"' from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during parsing xml beans object: "+ e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during parsing xml beans object: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * Looks up the reference of one license by its id. An empty result raises an exception. With
	 * several, for example three, a warning reporting 3 is logged and the element at index 0 is
	 * returned.
	 */
	public LicenseReferenceType getLicenseReference(String licenseId) throws LicenseManagerClientException {
		Document doc = mBuilder.createGetLicRefByLicIdRequest(licenseId);
		LicenseReferenceType[] licenseRefs = executeLicenseReferenceCall(doc);
		
		if (licenseRefs.length == 0)
			throw new LicenseManagerClientException("Request for license ref for license id <"+ licenseId +"> @ <" + mLicenseManagerEndpoint +"> failed. No license reference was returned.");
		
		if (licenseRefs.length > 1)
			LOG.warn("Got "+ licenseRefs.length +" license refs, expected only 1. The first of them will be returned");
		
		return licenseRefs[0];
	}

	/**
	 * Builds an XACML policy query for the subject and resource. Either may be null, in which case
	 * the builder fills in an AnySubject or AnyResource wildcard.
	 */
	public LicenseReferenceType[] getLicenseReferences(Subject pSubject, String pResource) throws LicenseManagerClientException {
		if (LOG.isDebugEnabled()) { LOG.debug("getLicenseReferences()"); }
		
		/* build GetLicenseReferences request (xml beans) */
		Document lDocument = this.createGetLicenseReferencesRequest(pSubject, pResource);
		
		/* run soap call (and return the result) */
		return this.executeLicenseReferenceCall(lDocument);
	}
	
	/**
	 * Wraps the plain string as a Subject under the XACML subject-id designator and then takes the
	 * same path as the Subject overload.
	 */
	public LicenseReferenceType[] getLicenseReferences(String pSubject, String pResource) throws LicenseManagerClientException {
		/* use base method */
		return this.getLicenseReferences(new Subject(pSubject, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"), pResource);
	}
	
	/**
	 * Same wrapping as above, but returns the whole parsed response document rather than only the
	 * reference array.
	 */
	public GetLicenseReferencesResponseDocument getLicenseReferencesResponseDocument(String pSubject, String pResource) throws LicenseManagerClientException {
		/* use base method */
		return this.getLicenseReferencesResponseDocument(new Subject(pSubject, "urn:oasis:names:tc:xacml:1.0:subject:subject-id"), pResource);
	}
	
	public GetLicenseReferencesResponseDocument getLicenseReferencesResponseDocument(Subject pSubject, String pResource) throws LicenseManagerClientException {
		if (LOG.isDebugEnabled()) { LOG.debug("getLicenseReferences()"); }
		
		/* build GetLicenseReferences request (xml beans) */
		Document lDocument = this.createGetLicenseReferencesRequest(pSubject, pResource);
		
		/* run soap call (and return the result) */
		return this.executeGetLicenseReferencesCall(lDocument);
	}
	
	/**
	 * Uses the SAML attribute query form instead of XACML. A null subject yields a
	 * GetLicenseReferences element with no query inside.
	 */
	public LicenseReferenceType[] getLicenseReferences(String pSAMLSubject) throws LicenseManagerClientException {
		if (LOG.isDebugEnabled()) { LOG.debug("getLicenseReferences()"); }
		
		/* build GetLicenseReferences request (xml beans) */
		Document lDocument = this.mBuilder.createGetLicenseReferenceRequest(pSAMLSubject);
		
		/* run soap call (and return the result) */
		return this.executeLicenseReferenceCall(lDocument);
	}
	
	/* private */
	private Document createGetLicenseReferencesRequest(Subject pSubject, String pResource) {
		return this.mBuilder.createGetLicenseReferenceRequest(pSubject, pResource);
	}

	/**
	 * Unwraps the reference array from the parsed response. An empty array is passed back as is,
	 * and getLicenseReference is the caller that turns that case into an exception.
	 */
	private LicenseReferenceType[] executeLicenseReferenceCall(Document pDocument) throws LicenseManagerClientException {	
		if (LOG.isDebugEnabled()) { LOG.debug("executeLicenseReferenceCall()"); }

		GetLicenseReferencesResponseDocument lGetLicenseReferencesResponseDocument = 
			this.executeGetLicenseReferencesCall(pDocument);
		
		/* return the LicenseReferences */
		return lGetLicenseReferencesResponseDocument.getGetLicenseReferencesResponse().
		getLicenseReferenceArray();
	}

	/**
	 * Shared path for every reference request, whether the caller wants the array or the whole
	 * document. It maps the three checked failures to LicenseManagerClientException.
	 */
	private GetLicenseReferencesResponseDocument executeGetLicenseReferencesCall(Document pDocument) throws LicenseManagerClientException {	
		if (LOG.isDebugEnabled()) { LOG.debug("executeLicenseReferenceCall()"); }
		
		try {
			
			/* run soap call */
			Element lGetLicenseReferencesResponse = this.executeCall(pDocument);
			
			/* parse the result */
			return GetLicenseReferencesResponseDocument.Factory.parse(lGetLicenseReferencesResponse);
			
		} catch (CommunicationException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during service request: "+ e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during parsing xml beans object: "+ e.getMessage(), e);
		} catch (XmlException e) {
			LOG.error(e.getMessage(), e);
			throw new LicenseManagerClientException("Cannot retrieve LicenseReferences from LicenseManager ("+ mLicenseManagerEndpoint + "). " +
					"Error during parsing xml beans object: "+ e.getMessage(), e);
		}
	}
	
	/**
	 * A new SOAPClient is made per call with its defaults: SOAP 1.2, a timeout of
	 * Integer.MAX_VALUE and no engine configuration resource, so a default Axis Service is used.
	 */
	private Element executeCall(Document pDocument) throws CommunicationException, ParserConfigurationException {
		if (LOG.isDebugEnabled()) { LOG.debug("executeCall()"); }
		
		/* call soap webservice and get response */
		return new SOAPClient().executeCall(pDocument, this.mLicenseManagerEndpoint);
	}
	
}
