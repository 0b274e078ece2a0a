/*
 * Holds the outcome of one DSI request: the system number, an error id where zero means no error,
 * the error text, and the child nodes left after any error message node.
 */
package driver.v4;

import app.collect.immutable.ImmutableList;
import app.xml.XmlNode;

public final class DsiResult {
	private final int system;
	private final int errorId;
	private final String message;
	private final ImmutableList<XmlNode> nodes;
	
	public DsiResult(int system, int errorId, String message, ImmutableList<XmlNode> nested) {
		super();
		this.system = system;
		this.errorId = errorId;
		this.message = message;
		this.nodes = nested;
	}
	
	public int getErrorId() {
		return errorId;
	}
	
	/**
	 * Returns the first remaining child node, or null when none remain.
	 */
	public XmlNode getNode() {
		if (nodes.isEmpty())
			return null;
		return nodes.getFirst();
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Any non-zero id counts, including -1 when the error carried no Id.
	 */
	public boolean hasError() {
		return errorId != 0;
	}

}
