package mn.slide.datausage.model;

import org.simpleframework.xml.Element;

/**
 * Simple XML element for the myUnitel section of a usage response; every child is optional.
 */
public class MyUnitel {
	@Element(required = false)
	public String data_type;
	@Element(required = false)
	public String data_usage;
	@Element(required = false)
	public String data_limit;
	@Element(required = false)
	public String data_negj;
	@Element(required = false)
	public String data_usage_percent;
	@Element(required = false)
	public String data_usage_text;
}
