/*
 * Serializable group of day and night strings, data_negj, an integer data_remain and an end date.
 * The dataItems list of DataItem records is null until something assigns it.
 */
package mn.slide.datausage.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Databonus  implements Serializable,AnyType {

	private static final long serialVersionUID = 7549508424831151130L;
	public String data_uldegdel_day;
	public String data_uldegdel_night;
	public String data_negj;
	public int data_remain;
	public String data_end_date;
	public ArrayList<DataItem> dataItems;
}
