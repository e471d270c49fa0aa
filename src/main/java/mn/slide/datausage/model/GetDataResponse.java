/*
 * ORMLite entity stored in the DateResponse table and also Serializable. ORMLite assigns id on
 * insert, and the annotated string columns default to empty rather than null.
 */
package mn.slide.datausage.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "DateResponse")
public class GetDataResponse implements Serializable {

	private static final long serialVersionUID = 4482280973416155801L;

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public int mainId;
	
	@DatabaseField
	public String data="";
	@DatabaseField
	public String name="";
	@DatabaseField
	public String on_code= "";
	@DatabaseField
	public String data_size="";
	@DatabaseField
	public String price="";
	@DatabaseField
	public String currenttime="";
	@DatabaseField
	public String off_code="";
	@DatabaseField
	public String vis="";
	@DatabaseField
	public String type="";

	public String data_day="";
	public String data_night="";
	public String type_new="";
	public String orders="";

}
