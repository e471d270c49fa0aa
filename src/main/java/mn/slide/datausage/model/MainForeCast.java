/*
 * Groups average_data with lists of GetDataResponse, UseData and ForeCast entries.
 */
package mn.slide.datausage.model;

import java.util.List;

public class MainForeCast {

	public String average_data;
	public List<GetDataResponse> dataResponses;
	public List<UseData> useDatas;
	public List<ForeCast> foreCasts;
}
