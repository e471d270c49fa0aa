/*
 * Plain holder of a required flag and a version string that defaults to empty.
 */
package mn.slide.datausage.model;

public class AppVersion {
	 public boolean isRequired;
	 public String version="";
}
