/*
 * Builds the license manager protocol requests as XMLBeans documents and hands them back as DOM
 * documents. GetLicense asks for one license through a SAML assertion ID request.
 * GetLicenseReferences comes in three forms: a SAML attribute query naming a subject, an XACML
 * policy query over subject, resource and action, or an assertion ID request carrying a license
 * id. In the XACML form, a missing subject or resource, and the action in every case, becomes a
 * wildcard attribute holding an empty AnySubject, AnyResource or AnyAction element in the XACML
 * policy namespace. Each request gets an issue instant taken from the current time.
 */
package org.n52.security.service.licman.client;

import java.util.Calendar;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.n52.security.service.licman.Subject;
import org.n52.security.service.licman.protocol.GetLicenseDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesRequestType;
import org.saml2.assertion.NameIDType;
import org.saml2.assertion.SubjectType;
import org.saml2.protocol.AssertionIDRequestType;
import org.saml2.protocol.SubjectQueryAbstractType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xacml1.context.ActionType;
import org.xacml1.context.AttributeType;
import org.xacml1.context.AttributeValueType;
import org.xacml1.context.RequestType;
import org.xacml1.context.ResourceType;
import org.xacml1.saml2.protocol.XACMLPolicyQueryType;

public class XMLBeansRequestBuilder extends AbstractRequestBuilder { 
	
	private static final Logger LOG = LoggerFactory.getLogger(XMLBeansRequestBuilder.class);
	
	/**
	 * The request ID is the constant ID_1 on every call, so it does not tell requests apart. The
	 * license id goes in as the single assertion ID reference.
	 */
	public Document createGetLicenseRequest(String pLicenseId) { 
		if (LOG.isDebugEnabled()) { LOG.debug("createGetLicenseRequest()"); }
		
		/* create document */
		GetLicenseDocument lGetLicenseDocument = GetLicenseDocument.Factory.newInstance();
		
		/* add GetLicense element */
		AssertionIDRequestType lAssertionIDRequestType = lGetLicenseDocument.addNewGetLicense();
		
		/* set assertion id request attributes */
		lAssertionIDRequestType.setID("ID_1");
		lAssertionIDRequestType.setIssueInstant(Calendar.getInstance());
		lAssertionIDRequestType.setVersion("1.0");
		
		/* set license id wanted */
		lAssertionIDRequestType.addAssertionIDRef(pLicenseId);
		
		/* return as DOM */
		return (Document) lGetLicenseDocument.getDomNode();
	}
	
	/**
	 * A null subject leaves GetLicenseReferences empty, with no query child. Otherwise an
	 * attribute query carries the subject string as a NameID in the unspecified format.
	 */
	public Document createGetLicenseReferenceRequest(String pSamlSubject) { 
		if (LOG.isDebugEnabled()) { LOG.debug("createGetLicenseReferenceRequest()"); }
		
		/* create document */
		GetLicenseReferencesDocument lGetLicenseReferencesDocument = GetLicenseReferencesDocument.Factory.newInstance();
		
		/* add GetLicenseReferences element & (abstract) types */
		GetLicenseReferencesRequestType lType = lGetLicenseReferencesDocument.addNewGetLicenseReferences();

		if (pSamlSubject != null) {
		
			SubjectQueryAbstractType lSubjectQueryAbstractType = lType.addNewAttributeQuery();
		
			/* set abstract attributes */
			lSubjectQueryAbstractType.setID("ID_1");
			lSubjectQueryAbstractType.setIssueInstant(Calendar.getInstance());
			lSubjectQueryAbstractType.setVersion("1.0");
		
			/* set subject */
			SubjectType lSubjectType = lSubjectQueryAbstractType.addNewSubject();
		
			/* set subject name */
			NameIDType lNameIDType = lSubjectType.addNewNameID();
			lNameIDType.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
			lNameIDType.setStringValue(pSamlSubject);
		}
		
		/* return as DOM */
		return (Document) lGetLicenseReferencesDocument.getDomNode();
	}
	
	/**
	 * Subject, resource and action each get one attribute, added in that order. A given value
	 * becomes a string-typed text attribute, and a null becomes a wildcard. Example: a null
	 * subject with resource r gives AnySubject, then a resource-id attribute with text r, then
	 * AnyAction.
	 */
	public Document createGetLicenseReferenceRequest(Subject pPolicySubject, String pPolicyResource) { 
		if (LOG.isDebugEnabled()) { LOG.debug("createGetLicenseReferenceRequest()"); }
		
		/* create document */
		GetLicenseReferencesDocument lGetLicenseReferencesDocument = GetLicenseReferencesDocument.Factory.newInstance();
		
		/* add GetLicenseReferences element & (abstract) types */
		GetLicenseReferencesRequestType lType = lGetLicenseReferencesDocument.addNewGetLicenseReferences();
		
		// The query ID here is the constant ID_2, distinct from the ID_1 used by the other
		// fixed-ID builders.
		XACMLPolicyQueryType lXACMLPolicyQueryType = lType.addNewXACMLPolicyQuery();
		
		/* set abstract attributes */
		lXACMLPolicyQueryType.setID("ID_2");
		lXACMLPolicyQueryType.setVersion("1.0");
		lXACMLPolicyQueryType.setIssueInstant(Calendar.getInstance());
		
		/* set request */
		RequestType lRequest = lXACMLPolicyQueryType.addNewRequest();
		
		/* add a subject or not */
		if (pPolicySubject != null) {
			this.addSubjectToRequest(lRequest, pPolicySubject);
		} else {
			/* or just add Any Subject */
			this.addAnySubjectToRequest(lRequest);
		}
		
		/* add resource */
		if (pPolicyResource != null) {
			this.addResourceToRequest(pPolicyResource,lRequest);
		} else {
			/* or just add Any Resource */
			this.addAnyResourceToRequest(lRequest);
		}
		
		/* add Any Action */
		this.addAnyActionToRequest(lRequest);
		
		/* return as DOM */
		return (Document) lGetLicenseReferencesDocument.getDomNode();
	}
	
	/**
	 * The license id serves both as the assertion ID reference and as the request's own ID
	 * attribute, so each request's ID follows the license asked for.
	 */
	public Document createGetLicRefByLicIdRequest(String pLicenseId) {
		/* create document */
		GetLicenseReferencesDocument lGetLicenseReferencesDocument = GetLicenseReferencesDocument.Factory.newInstance();
		
		/* add GetLicenseReferences element & (abstract) types */
		GetLicenseReferencesRequestType lType = lGetLicenseReferencesDocument.addNewGetLicenseReferences();
		
		AssertionIDRequestType assertionIDRequest = lType.addNewAssertionIDRequest();
		
		assertionIDRequest.addAssertionIDRef(pLicenseId);
		
		assertionIDRequest.setID(pLicenseId);
		assertionIDRequest.setVersion("1.0");
		assertionIDRequest.setIssueInstant(Calendar.getInstance());
		
		/* return as DOM */
		return (Document) lGetLicenseReferencesDocument.getDomNode();
	}

	/* private methods */
	private void addResourceToRequest(String pResource, RequestType pRequest) {
		if (LOG.isDebugEnabled()) {	LOG.debug("addResourceToRequest()"); }
		
		/* add Resource element */
		AttributeType lAttribute = this.getResourceAttribute(pRequest);
		// Passing a null element name means no wildcard child is added; the resource string is
		// then set as the value's text.
		this.createTextAttribute(lAttribute, null, "urn:oasis:names:tc:xacml:1.0:resource:resource-id", "http://www.w3.org/2001/XMLSchema#string", pResource);
	}
	
	private void addSubjectToRequest(RequestType pRequest, Subject pSubject) {
		if (LOG.isDebugEnabled()) {	LOG.debug("addSubjectToRequest()"); }

		/* add Subject element */
		AttributeType lAttribute = this.getSubjectAttribute(pRequest);
		// The attribute id comes from the subject's own designator, so any designator a Subject
		// carries is sent, not only subject-id.
		this.createTextAttribute(lAttribute, null, pSubject.getSubjectAttributeDesignator(), "http://www.w3.org/2001/XMLSchema#string", pSubject.getValue());
	}
	
	private void addAnyResourceToRequest(RequestType pRequest) {
		if (LOG.isDebugEnabled()) {	LOG.debug("addAnyResourceToRequest()"); }

		/* add Any Resource element */
		AttributeType lAttribute = this.getResourceAttribute(pRequest);
		this.createAnyAttribute(lAttribute, "AnyResource", "urn:oasis:names:tc:xacml:1.0:resource:resource-id", "urn:oasis:names:tc:xacml:1.0:policy#ResourcesType");
	}
	
	private void addAnySubjectToRequest(RequestType pRequest) {
		if (LOG.isDebugEnabled()) {	LOG.debug("addAnySubjectToRequest()"); }
	
		/* add Any Subject element */
		AttributeType lAttribute = this.getSubjectAttribute(pRequest);
		this.createAnyAttribute(lAttribute, "AnySubject", "urn:oasis:names:tc:xacml:1.0:subject:subject-id", "urn:oasis:names:tc:xacml:1.0:policy#SubjectsType");
	}
	
	private void addAnyActionToRequest(RequestType pRequest) {
		if (LOG.isDebugEnabled()) {	LOG.debug("addAnyActionToRequest()"); }
	
		/* add Any Action element */
		AttributeType lAttribute = this.getActionAttribute(pRequest);
		this.createAnyAttribute(lAttribute, "AnyAction", "urn:oasis:names:tc:xacml:1.0:action:action-id", "urn:oasis:names:tc:xacml:1.0:policy#ActionsType");
	}
	
	/**
	 * getAttributeValue must come after createAnyAttribute, which is what sets the value. The text
	 * is then written through a cursor, which is disposed to release it.
	 */
	private void createTextAttribute(AttributeType pAttributeType, String pElementName, String pAttributeId, String pDataType, String pAttributeTextValue) {
		if (LOG.isDebugEnabled()) { LOG.debug("createTextAttribute()"); }
		
		/* call base method */
		this.createAnyAttribute(pAttributeType, pElementName, pAttributeId, pDataType);
		
		/* set attribute value */
		XmlCursor lCursor = pAttributeType.getAttributeValue().newCursor();
		lCursor.setTextValue(pAttributeTextValue);
		lCursor.dispose();
	}
	
	private void createAnyAttribute(AttributeType pAttributeType, String pElementName, String pAttributeId, String pDataType) {
		if (LOG.isDebugEnabled()) {	LOG.debug("createAnyAttribute()"); }

		/* add any/"*" value (as element) */
		AttributeValueType lAttributeValueType = AttributeValueType.Factory.newInstance();

		// With a name, the cursor steps into the empty value and inserts an empty child element in
		// the policy namespace; for example, AnyResource yields an empty AnyResource element.
		// Without a name, the value stays empty so text can be set afterwards.
		if (pElementName != null) {
			XmlCursor lCursor = lAttributeValueType.newCursor();
			lCursor.toNextToken();
			lCursor.beginElement(new QName("urn:oasis:names:tc:xacml:1.0:policy",pElementName));
			lCursor.insertChars("");
			lCursor.dispose();
		}
		
		// Every attribute, wildcard or text, also gets the current time as issue instant and the
		// given data type URI.
		pAttributeType.setAttributeValue(lAttributeValueType);
		pAttributeType.setAttributeId(pAttributeId);
		pAttributeType.setIssueInstant(Calendar.getInstance());
		pAttributeType.setDataType(pDataType);
	}
	
	/**
	 * Despite the get prefix, each call adds a new Action element holding one new attribute to the
	 * request, so calling it twice would give two Action elements.
	 */
	private AttributeType getActionAttribute(RequestType pRequest) {
		ActionType lActionType = pRequest.addNewAction();
		return lActionType.addNewAttribute();
	}
	
	/**
	 * Adds a new XACML context Subject, not the SAML SubjectType imported above, each time it is
	 * called.
	 */
	private AttributeType getSubjectAttribute(RequestType pRequest) {
		org.xacml1.context.SubjectType lSubjectType = pRequest.addNewSubject();
		return lSubjectType.addNewAttribute();
	}
	
	/**
	 * Adds a new Resource element with one attribute on every call, like the other two helpers.
	 */
	private AttributeType getResourceAttribute(RequestType pRequest) {
		ResourceType lResource = pRequest.addNewResource();
		return lResource.addNewAttribute();
	}
	
}
