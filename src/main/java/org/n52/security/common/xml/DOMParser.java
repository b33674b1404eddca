/*
 * Parses XML input sources into DOM documents with namespace awareness turned on. Instances come
 * only from createNew, and each parse call builds a fresh DocumentBuilder from the one factory the
 * instance holds.
 */
package org.n52.security.common.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into namespace-aware DOM documents.
 */
public class DOMParser {

	private static final Logger LOG = LoggerFactory.getLogger(DOMParser.class);

	/* member variables */
	private DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();

	/* methods */
	private DOMParser() {
		// Without this, parsed elements get no namespace URI or local name, and namespace lookups
		// such as getElementsByTagNameNS would find nothing.
		mFactory.setNamespaceAware(true);
	}

	public static DOMParser createNew() {
		return new DOMParser();
	}

	/**
	 * A parser that cannot be configured is reported as SAXException.
	 */
	public Document parse(InputSource pInputSource) throws IOException, SAXException {
		if (LOG.isDebugEnabled()) { LOG.debug("parse()"); }

		try {
			// A new builder per call means no builder state is shared between parses.
			return mFactory.newDocumentBuilder().parse(pInputSource);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

}
