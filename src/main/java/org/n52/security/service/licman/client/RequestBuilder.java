package org.n52.security.service.licman.client;

import org.n52.security.service.licman.Subject;
import org.w3c.dom.Document;

/**
 * Builds the license manager requests that LicenseManagerClient sends, each as a DOM Document.
 */
public interface RequestBuilder {

	Document createGetLicenseRequest(String pLicenseId);

	Document createGetLicRefByLicIdRequest(String pLicenseId);

	Document createGetLicenseReferenceRequest(String pSamlSubject);

	Document createGetLicenseReferenceRequest(Subject pPolicySubject, String pPolicyResource);

}
