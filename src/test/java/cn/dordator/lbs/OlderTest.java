/*
 * Opens the shop map, catalog, more and shop-property screens from app links and checks what they
 * show. One check is that the map centres on the shop's coordinates whatever the default locale
 * is. Screens are built either through Start.launch and ShopsTest helpers, or directly by open,
 * which hands the link to the activity as a VIEW intent. The injection tests check that a link's
 * path and query parameters reach activity fields, and that a missing required parameter makes
 * creation fail.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.app.CatalogActivity;
import cn.dordator.lbs.app.MoreActivity;
import cn.dordator.lbs.app.ShopMapActivity;
import cn.dordator.lbs.app.ShopPropertyActivity;
import cn.dordator.lbs.common.Q;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.markupartist.android.widget.ActionBar;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The older version's screens where the version opens them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderTest extends WithServer {

	@Test
	public void shopMapButtonShowsTheShopOnTheOlderMap() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		ShopsTest.await(() -> ((TextView) shop.findViewById(R.id.name)).length() > 0);
		shop.findViewById(R.id.btn_map).performClick();
		Activity map = ShopsTest.follow(shop);
		assertTrue(map instanceof ShopMapActivity);
		MapView mapView = (MapView) map.findViewById(R.id.bmaps);
		MapController controller = mapView.getController();
		// The centre is in microdegrees: 31866000 and 117277500 stand for 31.866 and 117.2775
		// degrees.
		assertEquals(new GeoPoint(31866000, 117277500), controller.center);
		// the shop's marker, then the user's location
		assertEquals(2, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(0) instanceof ItemizedOverlay);
		// Child 1 of the content frame is the action bar. Its child 1 is the title and child 0 the
		// home button, which closes the map.
		ActionBar bar = (ActionBar) ((android.view.ViewGroup) map.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals("查看地图", ((TextView) bar.getChildAt(1)).getText().toString());
		bar.getChildAt(0).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void underACommaDecimalLocaleTheMapStillShowsTheShop() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so a coordinate formatted or parsed with
		// the default locale would not yield the same centre.
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
			ShopsTest.await(() -> ((TextView) shop.findViewById(R.id.name)).length() > 0);
			shop.findViewById(R.id.btn_map).performClick();
			Activity map = ShopsTest.follow(shop);
			assertEquals(new GeoPoint(31866000, 117277500), ((MapView) map.findViewById(R.id.bmaps)).getController().center);
		} finally {
			// Restores the default even when an assertion fails, because Locale's default is
			// JVM-wide and would otherwise carry into later tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void uriAndSectionInjectionFillTheOlderScreens() {
		// type 3: the first path segment; an "id" query parameter converted to the long field
		CatalogActivity catalog = open(CatalogActivity.class, "lsapp://cn.dordator.lbs/cata_sort?id=12");
		assertEquals("cata_sort", Q.getField(CatalogActivity.class, catalog, "type"));
		assertEquals(12L, Q.getField(CatalogActivity.class, catalog, "categoryId"));
		// the loading section, made on its view (Activity, View) once the content is set
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.loading).getVisibility());
		assertEquals("正在加载店铺分类数据", ((TextView) catalog.findViewById(R.id.current_action)).getText().toString());
		// an optional parameter that is absent leaves the field as it was
		assertEquals(0L, Q.getField(CatalogActivity.class, open(CatalogActivity.class, "lsapp://cn.dordator.lbs/cata_sort"), "categoryId"));

		// a section with only an (Activity, int) constructor: the rows of the "more" list
		MoreActivity more = open(MoreActivity.class, "lsapp://cn.dordator.lbs/more");
		ListView list = (ListView) more.findViewById(android.R.id.list);
		// The more list has 5 rows; clicking position 4 opens the about page.
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertEquals("lsapp://cn.dordator.lbs/about", shadowOf(more).getNextStartedActivity().getDataString());
	}

	@Test
	public void aRequiredUriParameterMustBeThere() {
		ShopPropertyActivity property = open(ShopPropertyActivity.class, "lsapp://cn.dordator.lbs/shop_property?data=%E6%8C%81%E5%8D%A1");
		assertEquals("持卡", ((TextView) property.findViewById(android.R.id.text1)).getText().toString());
		try {
			open(ShopPropertyActivity.class, "lsapp://cn.dordator.lbs/shop_property");
			fail();
		} catch (RuntimeException e) {
			// String.valueOf keeps the failure report printable when the exception has no message.
			assertTrue(String.valueOf(e.getMessage()), e.getMessage().contains("Can't inject null value"));
		}
	}

	static <T extends Activity> T open(Class<T> screen, String uri) {
		// setup() takes the activity through create, start and resume to visible, so injected
		// fields and sections already exist when the caller reads them.
		return Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
	}
}
