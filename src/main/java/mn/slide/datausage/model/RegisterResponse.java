/*
 * Three string fields (result, reason and code), each defaulting to empty.
 */
package mn.slide.datausage.model;

public class RegisterResponse {
	public String result="";
	public String reason="";
	public String code="";
}
