/*
 * ORMLite entity stored in the UseData table and also Serializable, with an id generated on
 * insert. data_down and data_up are ints, while data_date, data_negj and data_category are
 * strings.
 */
package mn.slide.datausage.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "UseData")
public class UseData implements AnyType,Serializable {

	private static final long serialVersionUID = 8627968391031987687L;
	@DatabaseField(canBeNull = true, generatedId = true)
	public int id;

	@DatabaseField
	public int data_down;

	@DatabaseField
	public int data_up;
	@DatabaseField
	public String data_date;
	@DatabaseField
	public String data_negj;
	@DatabaseField
	public String data_category;
}
