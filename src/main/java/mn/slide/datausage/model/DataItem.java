/*
 * Serializable record kept in Databonus.dataItems, holding type, integer size, begin and end date
 * strings, and a boolean active flag.
 */
package mn.slide.datausage.model;

import java.io.Serializable;

public class DataItem implements Serializable,AnyType {

	private static final long serialVersionUID = -6316071127180495919L;
	
	public String data_type;
	public int data_size;
	public String data_begin_date;
	public String data_end_date;
	public boolean data_start;//true active
}
