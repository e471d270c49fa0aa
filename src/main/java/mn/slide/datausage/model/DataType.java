/*
 * Plain, non-serializable field holder with id, name, sale_type, type and a sizes string.
 */
package mn.slide.datausage.model;

public class DataType  {
	public int id;
	public String name;
	public String sale_type;//RT_2G_DATA_3G
	public String type;
	public String sizes;
}
