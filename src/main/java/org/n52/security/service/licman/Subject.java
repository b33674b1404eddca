package org.n52.security.service.licman;

/**
 * A subject value together with the XACML attribute designator (attribute id) that it stands
 * under.
 */
public class Subject {

	/* member variables */
	private String mValue;
	private String mSubjectAttributeDesignator;

	/* methods */
	public Subject(String pValue, String pSubjectAttributeDesignator) {
		mValue = pValue;
		mSubjectAttributeDesignator = pSubjectAttributeDesignator;
	}

	public String getValue() {
		return mValue;
	}

	public String getSubjectAttributeDesignator() {
		return mSubjectAttributeDesignator;
	}

}
