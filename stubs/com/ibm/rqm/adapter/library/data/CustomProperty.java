/* Stand-in for IBM's RQM adapter library (not the real library): written from the Command Line Adapter's calls. */
package com.ibm.rqm.adapter.library.data;

/**
 * A named value sent with a result or a progress report.
 */
public class CustomProperty {
	private String propertyName;
	private String propertyValue;
	private String prefix;
	private String nameSpace;

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public void setNameSpaceWithPrefix(String prefix, String nameSpace) {
		this.prefix = prefix;
		this.nameSpace = nameSpace;
	}

	String getPropertyName() {
		return propertyName;
	}

	String getPropertyValue() {
		return propertyValue;
	}

	String getPrefix() {
		return prefix;
	}

	String getNameSpace() {
		return nameSpace;
	}
}
