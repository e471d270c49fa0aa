/*
 * Checks the package rules MainApplication derives from the data types fetched at start. Also
 * checks the remaining-days text and progress that Utils.getUldsenHonog gives at its limits.
 */
package mn.slide.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import mn.slide.datausage.util.Utils;

import org.junit.Test;

public class RulesTest extends AppTestCase {

	@Test
	public void packageRulesReadTheFetchedDataTypes() {
		launch(MainActivity.class);
		waitUntil("data types", () -> MainApplication.getDataTypes() != null);
		assertEquals("∞", MainApplication.getPackageCapacity("datAunlim"));
		assertEquals("∞", MainApplication.getPackageCapacity("unlimit"));
		assertEquals("-", MainApplication.getPackageCapacity("DATA2G"));
		assertEquals(R.drawable.gb5, MainApplication.getPackageImageName("DATA2G"));
		assertTrue(MainApplication.isLimitedPackage("Package"));
		// A null data type counts as not limited rather than failing.
		assertFalse(MainApplication.isLimitedPackage(null));
		assertTrue(MainApplication.isOpenPackage("open"));
		assertFalse(MainApplication.isOpenPackage("package"));
		assertFalse(MainApplication.isOpenPackage("unlimit"));
	}

	@Test
	public void remainingDaysAtTheBoundaries() {
		ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
		// Dates are yyyyMMdd. The bar is reset between calls so the second 100 comes from the
		// second call, not the first.
		assertEquals("0 хоног", Utils.getUldsenHonog("20261218", "20261210", "20261110", bar));
		assertEquals(100, bar.getProgress());
		bar.setProgress(0);
		assertEquals("2 хоног", Utils.getUldsenHonog("20261218", "20261220", "20261220", bar));
		assertEquals(100, bar.getProgress());
	}
}
