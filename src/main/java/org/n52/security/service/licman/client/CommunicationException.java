package org.n52.security.service.licman.client;

/**
 * A SOAP call that could not be built, sent or answered.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationException(Throwable pCause) {
		super(pCause);
	}

}
