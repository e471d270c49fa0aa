/*
 * Drives the three footer tabs after login. Each tap must make the tagged fragment visible, store
 * the tab's number in the "fragment" preference and give that footer its selected icon. A tab's
 * tutorial image shows on its first visit only. Tapping the current tab keeps its fragment
 * instance, and a recreated tab screen comes back on the stored tab.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mn.slide.datausage.util.Utils;

import org.junit.Test;

public class MainTabTest extends AppTestCase {

	@Test
	public void footerTabsSwapFragmentsIconsAndShowEachTutorialOnce() {
		MainTabActivity tabs = login();
		// Login lands on the usage tab, stored as 2, with the fourth tutorial image.
		assertTab(tabs, "UseFragment", 2, R.drawable.footer_menu_2_selected, R.id.checkBox2);
		assertTutorial(tabs, R.drawable.tutorial4);

		click(tabs, R.id.checkBox1);
		assertTab(tabs, "ForecastFragment", 1, R.drawable.footer_menu_1_selected, R.id.checkBox1);
		assertTutorial(tabs, R.drawable.tutorial2);

		click(tabs, R.id.checkBox3);
		assertTab(tabs, "BuyPackageFragment", 3, R.drawable.footer_menu_3_selected, R.id.checkBox3);
		assertTutorial(tabs, R.drawable.tutorial3);
		// Only the tapped footer shows a selected drawable; the others are back on their plain
		// ones.
		assertEquals(R.drawable.footer_menu_1, icon(tabs, R.id.checkBox1));
		assertEquals(R.drawable.footer_menu_2, icon(tabs, R.id.checkBox2));

		click(tabs, R.id.checkBox2);
		assertTab(tabs, "UseFragment", 2, R.drawable.footer_menu_2_selected, R.id.checkBox2);
		// Each tutorial was dismissed on its first visit, so returning to the usage and forecast
		// tabs leaves the image hidden.
		assertEquals(View.GONE, tabs.findViewById(R.id.tutorialImageView).getVisibility());
		click(tabs, R.id.checkBox1);
		assertTab(tabs, "ForecastFragment", 1, R.drawable.footer_menu_1_selected, R.id.checkBox1);
		assertEquals(View.GONE, tabs.findViewById(R.id.tutorialImageView).getVisibility());
	}

	@Test
	public void tappingTheStoredTabKeepsItsFragment() {
		MainTabActivity tabs = login();
		Fragment shown = tabs.getSupportFragmentManager().findFragmentByTag("UseFragment");
		click(tabs, R.id.checkBox2);
		assertSame(shown, tabs.getSupportFragmentManager().findFragmentByTag("UseFragment"));
	}

	@Test
	public void aRecreatedTabScreenShowsTheSameTab() {
		MainTabActivity tabs = login();
		click(tabs, R.id.checkBox3);
		assertTab(tabs, "BuyPackageFragment", 3, R.drawable.footer_menu_3_selected, R.id.checkBox3);
		tabs = recreate(tabs);
		assertTab(tabs, "BuyPackageFragment", 3, R.drawable.footer_menu_3_selected, R.id.checkBox3);

		click(tabs, R.id.checkBox2);
		assertTab(tabs, "UseFragment", 2, R.drawable.footer_menu_2_selected, R.id.checkBox2);
		tabs = recreate(tabs);
		assertTab(tabs, "UseFragment", 2, R.drawable.footer_menu_2_selected, R.id.checkBox2);
		// A single child in the content frame shows that recreation did not add the tab's view a
		// second time.
		assertEquals(1, ((ViewGroup) tabs.findViewById(R.id.content_frame)).getChildCount());
	}

	/**
	 * Waits until the tagged fragment exists and is visible, then checks the number stored under
	 * "fragment" (1 forecast, 2 usage, 3 packages in these tests) and the resource the footer icon
	 * was created from.
	 */
	private void assertTab(MainTabActivity tabs, String tag, int stored, int selectedIcon, int footer) {
		waitUntil(tag, () -> tabs.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& tabs.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
		assertEquals(stored, Utils.getPrefsInt(tabs, "fragment"));
		assertEquals(selectedIcon, icon(tabs, footer));
	}

	private void assertTutorial(MainTabActivity tabs, int image) {
		ImageView tutorial = tabs.findViewById(R.id.tutorialImageView);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		assertEquals(image, shadowOf(tutorial.getDrawable()).getCreatedFromResId());
		click(tutorial);
		assertEquals(View.GONE, tutorial.getVisibility());
	}

	private static int icon(MainTabActivity tabs, int id) {
		return shadowOf(((ImageView) tabs.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
