/*
 * One entry of a QuickAction popup: the id passed back on a tap and the text shown.
 */
package mn.slide.datausage.widget;

public class ActionItem {

	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}
}
