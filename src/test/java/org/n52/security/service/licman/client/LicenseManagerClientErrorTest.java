/*
 * Checks that failures reach the caller as LicenseManagerClientException with the endpoint in its
 * message. One test uses an id the stub's licence folder lacks; the other uses a port where no
 * server listens.
 */
package org.n52.security.service.licman.client;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.n52.security.service.licman.stub.LicenseManagerStub;

/**
 * Error paths: each failure reaches the caller as LicenseManagerClientException naming the endpoint.
 */
public class LicenseManagerClientErrorTest {

	@Test
	public void unknownLicenseId() throws Exception {
		LicenseManagerStub lStub = new LicenseManagerStub(0, new File("stubs/licenses"));
		try {
			LicenseManagerClient lClient = new LicenseManagerClient(lStub.getEndpoint());
			String lMessage = assertThrows(LicenseManagerClientException.class, () -> lClient.getLicense("LIC_9")).getMessage();
			assertTrue(lMessage, lMessage.contains(lStub.getEndpoint()) && lMessage.contains("No license with id 'LIC_9'"));
			// The same unknown id yields different text here, "No license reference was returned",
			// instead of the stub's "No license with id" fault text.
			lMessage = assertThrows(LicenseManagerClientException.class, () -> lClient.getLicenseReference("LIC_9")).getMessage();
			assertTrue(lMessage, lMessage.contains(lStub.getEndpoint()) && lMessage.contains("No license reference was returned"));
		} finally {
			lStub.stop();
		}
	}

	@Test
	public void endpointWhereNothingListens() throws Exception {
		String lEndpoint;
		// Binding port 0 and closing the socket at once gives a local port that most likely has no
		// listener when the client calls it.
		try (ServerSocket lSocket = new ServerSocket(0)) {
			lEndpoint = "http://127.0.0.1:" + lSocket.getLocalPort() + "/";
		}
		LicenseManagerClient lClient = new LicenseManagerClient(lEndpoint);
		// The cast picks which one-argument overload of getLicenseReferences receives the null.
		String lMessage = assertThrows(LicenseManagerClientException.class, () -> lClient.getLicenseReferences((String) null)).getMessage();
		assertTrue(lMessage, lMessage.contains(lEndpoint));
	}

}
