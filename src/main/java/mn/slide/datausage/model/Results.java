/*
 * Simple XML root element named results, holding one required nested element and a required list
 * of DataHistory.
 */
package mn.slide.datausage.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="results")
public class Results {
	 @Element
	    public MyUnitel myUnitel;
	 @ElementList
	 public List<DataHistory> dataHistories;
}
