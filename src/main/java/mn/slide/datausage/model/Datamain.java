/*
 * Serializable holder in which data_usage alone is an int, while data_limit, the percent and the
 * text stay strings.
 */
package mn.slide.datausage.model;

import java.io.Serializable;

public class Datamain implements Serializable{
	
	private static final long serialVersionUID = 3301489383307344311L;
	public String data_negj;
	public String data_limit;
	public int data_usage;
	public String data_usage_percent;
	public String data_usage_text;
}
