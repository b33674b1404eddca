package org.n52.security.service.licman.client;

/**
 * Base of the request builders.
 */
public abstract class AbstractRequestBuilder implements RequestBuilder {

}
