package org.n52.security.service.licman.client;

/**
 * Any failure of a LicenseManagerClient call; the message names the endpoint.
 */
public class LicenseManagerClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseManagerClientException(String pMessage) {
		super(pMessage);
	}

	public LicenseManagerClientException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
