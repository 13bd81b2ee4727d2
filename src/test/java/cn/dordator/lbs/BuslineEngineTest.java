/*
 * Checks the offline bus query engine in AppContext directly, without screens: stop search by
 * abbreviation or by name, stops around a point within a radius, and routes with at most one
 * change. Before each test the 合肥市 data file is copied from the assets to
 * files/offline/busline/127.bdp and the engine is opened on it, so every query runs on the same
 * fixed data.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.dordator.lbs.common.GeoUtils;

import com.baidu.bus.offline.entity.NearByStation;
import com.baidu.bus.offline.entity.RStation;
import com.baidu.bus.offline.entity.Route;
import com.baidu.bus.offline.entity.Step;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the offline bus engine (AppContext.queryEngine) on the shipped data of 合肥市.
 */
@RunWith(RobolectricTestRunner.class)
public class BuslineEngineTest extends WithServer {

	@Before
	public void openHefei() throws Exception {
		// where AppStart copies the city's data
		Application app = RuntimeEnvironment.getApplication();
		// REPLACE_EXISTING overwrites a copy left by an earlier test.
		File data = new File(app.getFilesDir(), "offline/busline/127.bdp");
		data.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open("offline/busline/127.bdp")) {
			Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// openDB must come after the copy, as the engine reads the file at this path.
		AppContext.queryEngine.openDB("合肥市");
	}

	@Test
	public void stopsMatchTheirAbbreviationOrTheCharactersOfTheirName() {
		// With false, part of an abbreviation or of a name is enough to match.
		assertEquals("[合肥火车站]", names(AppContext.queryEngine.queryStation("hfhcz", false)));
		// abbreviations that start with the letters come first
		assertEquals("[杏花公园, 西园新村, 三孝口, 大西门, 稻香村]", names(AppContext.queryEngine.queryStation("x", false)));
		assertEquals("[合肥火车站]", names(AppContext.queryEngine.queryStation("火车", false)));
		// With true only a full name matches: "三孝" finds nothing, while "三孝口" finds the stop.
		assertEquals("[]", names(AppContext.queryEngine.queryStation("三孝", true)));
		assertEquals("[三孝口]", names(AppContext.queryEngine.queryStation("三孝口", true)));
		// An empty query finds no stops.
		assertEquals("[]", names(AppContext.queryEngine.queryStation("", false)));
	}

	@Test
	public void nearbyStopsLieWithinTheRadiusNearestFirst() {
		// The longitude and latitude pair is converted into the database's coordinates before the
		// engine is queried.
		double[] sanxiaokou = GeoUtils.toDatabaseCoord(new double[] { 117.2725, 31.8650 });
		List<NearByStation> near = AppContext.queryEngine.queryRoundStation(sanxiaokou[0], sanxiaokou[1], 1000.0);
		List<String> found = new ArrayList<String>();
		for (NearByStation station : near) {
			found.add(station.getStation().getName() + " " + station.getDistance());
		}
		// Distances come back nearest first: 1 and 805 lie inside the radius of 1000.
		assertEquals("[三孝口 1, 大西门 805]", found.toString());
		// Widening the radius to 1100 takes in two more stops, which lie between 1000 and 1100
		// away.
		assertEquals(4, AppContext.queryEngine.queryRoundStation(sanxiaokou[0], sanxiaokou[1], 1100.0).size());
	}

	@Test
	public void aTransferChangesLinesOnceAtAStopTheyShare() {
		// 合肥火车站 → 南七: no line runs both, 1路 and 2路 meet at 三孝口
		List<Route> routes = AppContext.queryEngine.queryTransferInfos("1", "9", 0);
		assertEquals(1, routes.size());
		assertEquals(1, routes.get(0).getTransferNum());
		List<String> rides = new ArrayList<String>();
		for (Step step : routes.get(0).getSteps()) {
			rides.add(step.getFromStation().getName() + "-" + step.getToStation().getName());
		}
		assertEquals("[合肥火车站-三孝口, 三孝口-南七]", rides.toString());
		// 合肥火车站 → 三孝口: 1路 runs both, with no change
		routes = AppContext.queryEngine.queryTransferInfos("1", "5", 0);
		// The title packs line, distance, stop count and changes into one string.
		assertEquals("1路[约4.8公里，共4站，换乘0次]", routes.get(0).getTitle());
		// The same start and end stop gives no route.
		assertEquals(0, AppContext.queryEngine.queryTransferInfos("5", "5", 0).size());
	}

	/**
	 * Joins the stop names in List.toString form, "[a, b]", or "[]" when there are none, so whole
	 * results compare as one string.
	 */
	static String names(List<RStation> stations) {
		List<String> names = new ArrayList<String>();
		for (RStation station : stations) {
			names.add(station.getName());
		}
		return names.toString();
	}
}
