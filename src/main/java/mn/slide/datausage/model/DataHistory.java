/*
 * Simple XML mapping with one required data_start element; Results holds a list of these.
 */
package mn.slide.datausage.model;

import org.simpleframework.xml.Element;

public class DataHistory {
	    @Element
	   public String data_start;

}
