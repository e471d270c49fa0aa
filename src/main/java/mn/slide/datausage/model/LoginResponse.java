/*
 * Serializable login result that combines boolean flags, string fields defaulting to empty, and
 * nested GetHistory, Datamain and Databonus data. The list and both nested objects stay null
 * unless assigned.
 */
package mn.slide.datausage.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResponse  implements Serializable
 {
 
	private static final long serialVersionUID = 5655453156607849213L;
	public boolean success;
	public boolean isRegistered;
	public String login="";
	/**
	 * Ssuccess is a string kept apart from the boolean success, and this class does nothing to
	 * keep the two consistent.
	 */
	public String Ssuccess="";
	public String token="";
	public String now="";
	public String msisdn="";
	public String data_usage="";
	public String data_limit="";
	public String data_negj="";
	public String data_usage_percent="";
	public String data_usage_text="";
	public String data_type="";
	 public String type="";
	 public String data_amount="";
	
	 public ArrayList<GetHistory> getHistories;
	 public Datamain datamain;
	 public Databonus databonus;
}
