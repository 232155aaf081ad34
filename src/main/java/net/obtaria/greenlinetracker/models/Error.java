package net.obtaria.greenlinetracker.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The XML body of a failed MBTA request, e.g. {@code <error><message>Unknown route</message></error>}.
 */
@Root(name = "error", strict = false)
public class Error {
	@Element(name = "message", required = false)
	private String message;

	public Error() {}

	public String getMessage() {
		return message;
	}
}
