/*
 * Sends a SOAP request to an endpoint through Apache Axis and returns the first body element of
 * the reply as a DOM element. A request enters either as a DOM document, which is wrapped into a
 * new SOAP 1.1 or 1.2 envelope, or as a complete envelope string, which is parsed. Both paths meet
 * in executeCall with a SOAPEnvelope. That method builds an Axis Service, from a classpath engine
 * configuration when a path is given, then creates and invokes a Call carrying the endpoint,
 * operation name, SOAP version and timeout. Version and timeout are fixed per instance at
 * construction.
 */
package org.n52.security.service.licman.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.SOAPConstants;
import org.n52.security.common.xml.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOAPClient {

	private static final Logger LOG = LoggerFactory.getLogger(SOAPClient.class);
	
	/**
	 * These two values are the ones the version checks in createEnvelope and createCall test for.
	 */
	public static final int SOAP_VERSION_1_1 = 1;
	public static final int SOAP_VERSION_1_2 = 2;
	
	/**
	 * Defaults used by the no-argument constructor: SOAP 1.2, with the largest int as timeout,
	 * passed to Call.setTimeout unchanged.
	 */
	private int mVersion = SOAP_VERSION_1_2;
	private Integer mTimeout = new Integer(Integer.MAX_VALUE);

	public SOAPClient(){
		if (LOG.isTraceEnabled()) { LOG.trace("new SOAPClient()"); }
	}
	
	
	/**
	 * pVersion is not checked. Any value other than 1 builds a 1.2 envelope, but createCall sets
	 * no SOAP version on the call unless the value is 1 or 2.
	 */
	public SOAPClient(int pVersion, int pTimeout) {
		if (LOG.isDebugEnabled()) { LOG.debug("SOAPClient(pVersion["+ pVersion +"], pTimeout["+ pTimeout +"])"); }
		this.mVersion = pVersion;
		this.mTimeout = new Integer(pTimeout);
	}
	
	public Element executeCall(Document pDocument, String pEndpoint) throws CommunicationException {
		// A null resource path makes getService fall back to a default Axis Service.
		return this.executeCall(pDocument, pEndpoint, null);
	}
	
	public Element executeCall(Document pDocument, String pEndpoint, String pPathToResource) throws CommunicationException {
		if (LOG.isDebugEnabled()) { LOG.debug("executeCall('"+ pEndpoint +"')"); }

		/* run soap call (and return the result) */
		return this.executeCall(
				this.createEnvelope(pDocument), 
				pEndpoint, 
				pPathToResource);
	}
	
	/**
	 * pRequest must be a whole SOAP envelope, not just a body payload, because it is parsed
	 * directly into a SOAPEnvelope.
	 */
	public Element executeSOAPCall (String pRequest, String pEndpoint, String pPathToResource) throws CommunicationException {
		if (LOG.isDebugEnabled()) { LOG.debug("executeSOAPCall()"); }
		
		// encoded as UTF-8, the encoding the envelope parser assumes without a declaration
		InputStream lSOAPStream = new ByteArrayInputStream(pRequest.getBytes(StandardCharsets.UTF_8));
		
		/* build request envelope */
		SOAPEnvelope reqEnvelope = this.createEnvelope(lSOAPStream);
		
		/* run soap call (and return the result) */
		return this.executeCall(reqEnvelope, pEndpoint, pPathToResource);
	}
	
	/**
	 * Every failure, including runtime exceptions and Errors, is logged and leaves as
	 * CommunicationException. Only the first body element of the reply is returned, so headers and
	 * any further body elements are not passed on.
	 */
	public Element executeCall(SOAPEnvelope pSOAPEnvelope, String pEndpoint, String pPathToResource) throws CommunicationException {
		if (LOG.isDebugEnabled()) { LOG.debug("executeCall('"+ pEndpoint +"')"); }
		
		SOAPEnvelope lEnvelope = null;
		
		try {	
		
			/* create service */
			Service lService = getService(pPathToResource);
			
			/* create call */
			Call call = createCall(pEndpoint, lService);
		
			/* call soap webservice and get response */
			lEnvelope = call.invoke(pSOAPEnvelope);

			return lEnvelope.getFirstBody().getAsDOM();
			
		} catch (ServiceException e) {
			LOG.error(e.getMessage(), e);
			throw new CommunicationException(e);
		} catch (AxisFault pAxisFault) {
			LOG.error(pAxisFault.getMessage(), pAxisFault);
			throw new CommunicationException (pAxisFault);
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			throw new CommunicationException (t);
		}
	}

	private SOAPEnvelope createEnvelope(Document pRequestDocument) throws CommunicationException {
		if (LOG.isDebugEnabled()) { LOG.debug("createEnvelope()"); }

		SOAPEnvelope reqEnvelope = null;
		if (this.mVersion == SOAP_VERSION_1_1) {
			reqEnvelope = new SOAPEnvelope(SOAPConstants.SOAP11_CONSTANTS);
		} else {
			reqEnvelope = new SOAPEnvelope(SOAPConstants.SOAP12_CONSTANTS);
		}
		
		SOAPBody body = null;
		try {
			body = reqEnvelope.getBody();
			// The request document becomes the body content. A SOAPException from either step is
			// wrapped as CommunicationException.
			body.addDocument(pRequestDocument);
			
			return reqEnvelope;
		} catch (SOAPException e) {
			LOG.error(e.getMessage(), e);
			throw new CommunicationException(e);
		}
	}
	
	private SOAPEnvelope createEnvelope(InputStream pSOAPStream) throws CommunicationException {
		if (LOG.isDebugEnabled()) { LOG.debug("createEnvelope()"); }
		
		try {
			 return new SOAPEnvelope(pSOAPStream);
		} catch (SAXException e) {
			LOG.error(e.getMessage(), e);
			throw new CommunicationException(e);
		}
	}
	
	/**
	 * Parses the string into a new DOM document. Unlike the other methods, it throws parse and IO
	 * failures as they are instead of wrapping them.
	 */
	public Document create(String pRequest) throws IOException, SAXException {
		if (LOG.isDebugEnabled()) { LOG.debug("create()"); }

		return DOMParser.createNew().parse(new InputSource(new StringReader(pRequest)));
	}
	
	private Call createCall(String pEndpoint, Service pService) throws ServiceException {
		if (LOG.isDebugEnabled()) { LOG.debug("createCall()"); }
		
		Call call = (Call) pService.createCall();
		call.setTargetEndpointAddress(pEndpoint);
		// Every call uses the operation name process, whatever the request payload.
		call.setOperationName("process");
		if (this.mVersion == SOAP_VERSION_1_1) {
			call.setSOAPVersion(SOAPConstants.SOAP11_CONSTANTS);
		} else if (this.mVersion == SOAP_VERSION_1_2) {
			call.setSOAPVersion(SOAPConstants.SOAP12_CONSTANTS);
		}
		// The timeout is the same value for every call made by this instance.
		call.setTimeout(mTimeout);

		return call;
	}
	
	private Service getService(String pPathToResource) {
		if (LOG.isDebugEnabled()) { LOG.debug("getService()"); }
		
		/* use the given engine configuration resource, if any */
		return (null != pPathToResource) ? 
				this.getServiceWithResource(pPathToResource):
					this.createService(null);
	}
	
	private Service getServiceWithResource(String pPathToResource) {	
		if (LOG.isDebugEnabled()) { LOG.debug("getServiceWithResource()"); }
		
		// The path is resolved relative to this class's package unless it starts with a slash,
		// following Class.getResourceAsStream.
		InputStream lStream = SOAPClient.class.getResourceAsStream(pPathToResource);
		EngineConfiguration lEngineConfiguration = new FileProvider(lStream);
		
		return createService(lEngineConfiguration);
	}
	
	private Service createService(EngineConfiguration pEngineConfiguration) {
		if (LOG.isDebugEnabled()) { LOG.debug("createService()"); }
		
		return (null != pEngineConfiguration) ? 
				new Service(pEngineConfiguration) : new Service();
	}

}
