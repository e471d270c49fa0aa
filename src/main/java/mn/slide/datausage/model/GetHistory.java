/*
 * Serializable history entry in which every field is a string that defaults to empty, except
 * data_start, a boolean that starts false.
 */
package mn.slide.datausage.model;

import java.io.Serializable;

public class GetHistory implements Serializable,AnyType {

	private static final long serialVersionUID = -3497837583415688018L;
	
	  public String DATA_TYPE="";
	  public String ACTIVE="";
	  public String BEGIN_DATE="";
	  public String END_DATE="";
	  public String data_usage="";
	  public String data_uldegdel="";
	  public String data_day="";
	  public String data_night="";
	  public boolean data_start=false;

}
