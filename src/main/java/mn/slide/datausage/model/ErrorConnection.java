/*
 * ORMLite-mapped row holding a generated id and an integer errorCode.
 */
package mn.slide.datausage.model;

import com.j256.ormlite.field.DatabaseField;

public class ErrorConnection  {

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public int errorCode;
}
