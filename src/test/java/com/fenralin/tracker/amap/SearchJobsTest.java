/*
 * Runs the module's search jobs against the local HTTP service, which is started once per class
 * and answers from its places file, waiting on the main looper for each callback. Covers keyword
 * and radius place search with paging, input tips, geocoding in both directions, the address of
 * the own position, and route drawing. For routes, the service's record of request paths shows
 * which route kinds were asked for.
 */
package com.fenralin.tracker.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import amapws.AMapWebService;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The search jobs of RCTGDMapView, answered by the stand-in for AMap's web service (stubs/). */
public class SearchJobsTest extends AMapModuleHarness {

    /**
     * Centre for the radius searches, and the location reading in the own-address test.
     */
    static final LatLng SQUARE = new LatLng(39.903182, 116.397755);

    @BeforeClass
    public static void startWebService() throws Exception {
        // start returns at once if the places are already loaded, so later classes reuse the
        // running server.
        AMapWebService.start();
    }

    static List<String> names(Object answer) {
        ReadableArray places = (ReadableArray) answer;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            names.add(places.getMap(i).getString("name"));
        }
        return names;
    }

    @Test
    public void poiSearchFindsAndMarksPlaces() throws Exception {
        Answers found = new Answers();
        // Two places are expected by name, in the service's order, and each is marked on the map
        // with its address as the snippet.
        module.getPOISearchResult(VIEW_ID, "宠物医院", found);
        assertEquals(Arrays.asList("爱宠宠物医院", "萌宠宠物医院"), names(await(found)[0]));
        assertEquals("东四北大街107号", MarkerUtil.markers.get(0).getSnippet());
        assertEquals(2, MarkerUtil.markers.size());
    }

    @Test
    public void aroundSearchKeepsToRadiusAndPages() throws Exception {
        Answers found = new Answers();
        module.getPOIAroundSearchResult(JavaOnlyMap.of("keywords", "风景名胜", "city", "北京", "latitude", SQUARE.latitude,
                "longitude", SQUARE.longitude, "radius", 2000), found, new Answers());
        // A 2000 m radius keeps two places, sorted nearest first; the 1000 m search below keeps
        // only the nearer one.
        assertEquals(Arrays.asList("天安门广场", "故宫博物院"), names(await(found)[0]));

        Answers near = new Answers();
        module.getPOIAroundSearchResult(JavaOnlyMap.of("keywords", "风景名胜", "city", "北京", "latitude", SQUARE.latitude,
                "longitude", SQUARE.longitude, "radius", 1000), near, new Answers());
        assertEquals(Arrays.asList("天安门广场"), names(await(near)[0]));

        Answers second = new Answers();
        // Page 2 repeats the last search, the 1000 m one with a single hit, so the page is empty.
        module.selectPoiPage(2, second);
        assertEquals(0, ((ReadableArray) await(second)[0]).size());
    }

    @Test
    public void aroundSearchFailureAnswersFail() throws Exception {
        Answers fail = new Answers();
        // Latitude 95 is beyond 90, so the service rejects the point and the fail callback is
        // expected to answer.
        module.getPOIAroundSearchResult(JavaOnlyMap.of("keywords", "公园", "city", "北京", "latitude", 95.0,
                "longitude", SQUARE.longitude, "radius", 1000), new Answers(), fail);
        assertTrue(await(fail)[0].toString().startsWith("poi search failed"));
    }

    @Test
    public void selectPoiPageBeforeSearchTellsToSearchFirst() throws Exception {
        Answers page = new Answers();
        // With no search to page through, the answer comes at once, so no await is needed.
        module.selectPoiPage(1, page);
        assertEquals("请先使用poi查询再跳转指定的结果页", page.got.get(0)[0]);
    }

    @Test
    public void inputTipsNamePlacesInTheCity() throws Exception {
        Answers tips = new Answers();
        module.poiInputTip(VIEW_ID, "公园", "上海", tips);
        assertEquals(Arrays.asList("人民公园"), names(await(tips)[0]));
    }

    @Test
    public void geocodingGoesBothWays() throws Exception {
        Answers position = new Answers();
        module.getGeoCoding("北京市东城区景山前街4号", position);
        assertEquals(39.916345, ((ReadableMap) await(position)[0]).getDouble("latitude"), 1e-6);

        Answers nowhere = new Answers();
        // An address the places file cannot match gives no geocodes, and the module is expected to
        // answer with a message starting geocode failed.
        module.getGeoCoding("火星大道1号", nowhere);
        assertTrue(await(nowhere)[0].toString().startsWith("geocode failed"));

        Answers address = new Answers();
        module.getReGeoCoding(31.2401, 121.4903, address);
        assertEquals("上海市黄浦区中山东一路", ((ReadableMap) await(address)[0]).getString("address"));
    }

    @Test
    public void ownAddressOnceThereIsAFix() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.showMyCurrPosition(VIEW_ID);
        Answers before = new Answers();
        // Asked before any location reading, getMyLocation is expected never to answer, even after
        // the reading arrives.
        module.getMyLocation(VIEW_ID, before);
        simulateFix(SQUARE);
        assertTrue(before.got.isEmpty());

        Answers address = new Answers();
        module.getMyLocation(VIEW_ID, address);
        // Both getMyLocation and getMyCurrPosition are expected to answer with the
        // reverse-geocoded address of the simulated reading.
        assertEquals("北京市东城区东长安街", ((ReadableMap) await(address)[0]).getString("address"));
        Answers current = new Answers();
        module.getMyCurrPosition(VIEW_ID, current);
        assertEquals("北京市东城区东长安街", ((ReadableMap) await(current)[0]).getString("address"));
    }

    @Test
    public void drawPathRoutesWalkingAndDrivingAndAnswersOnce() throws Exception {
        // Four points with times 0, 600000, 610000 and 1210000 ms give three legs, lasting ten
        // minutes, ten seconds and ten minutes.
        String path = "[" + pathPoint(39.903182, 116.397755, 0) + "," + pathPoint(39.916345, 116.397155, 600000)
                + "," + pathPoint(39.925245, 116.396919, 610000) + "," + pathPoint(39.96, 116.40, 1210000) + "]";
        // PATHS is static and collects every request path, so it is emptied before the route
        // calls.
        AMapWebService.PATHS.clear();
        Answers drawn = new Answers();
        module.drawPath(VIEW_ID, path, drawn);
        await(drawn);
        // The extra wait and idle give a second answer time to arrive, so the size check shows the
        // callback answered only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, drawn.got.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("P" + i, MarkerUtil.markers.get(i).getTitle());
        }
        // Three legs give three lines, but only two route requests are expected, one walking and
        // one driving.
        assertEquals(3, view.polylines.size());
        List<String> routes = new ArrayList<>(AMapWebService.PATHS);
        Collections.sort(routes);
        assertEquals(Arrays.asList("/v3/direction/driving", "/v3/direction/walking"), routes);
    }

    @Test
    public void drawPathWithOnePointClearsTheMapAndAnswers() {
        module.addMarker(VIEW_ID, point(SQUARE), "Rex", "home");
        Answers drawn = new Answers();
        // A single point is expected to answer at once, with no await, and to clear markers added
        // before.
        module.drawPath(VIEW_ID, "[" + pathPoint(39.903182, 116.397755, 0) + "]", drawn);
        assertEquals(1, drawn.got.size());
        assertTrue(MarkerUtil.markers.isEmpty());
    }

    static String pathPoint(double latitude, double longitude, long time) {
        // Writes the time both as the number locationtime and as the string locationTime.
        return "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"locationtime\":" + time
                + ",\"locationTime\":\"" + time + "\"}";
    }
}
