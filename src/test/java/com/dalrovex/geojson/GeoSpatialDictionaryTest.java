/*
 * Tests a floor-aware spatial dictionary of polygons. The fixture indexes three rooms on floor 0
 * and one on floor 1, then checks point queries, nearest-room lookup, and polygon-versus-box
 * intersection, containment and distance. Each room is an axis-aligned square in degrees, built by
 * the room helper.
 */
package com.dalrovex.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeoSpatialDictionaryTest {
    /**
     * A square whose sides are size degrees long, with its south-west corner at (lat, lng); the
     * corners run east, then north, then west.
     */
    private static GeoPolygon room(double lat, double lng, double size) {
        return new GeoPolygon(Arrays.asList(new GeoLinearRing(new java.util.ArrayList<>(Arrays.asList(
                new GeoLatLng(lat, lng), new GeoLatLng(lat, lng + size),
                new GeoLatLng(lat + size, lng + size), new GeoLatLng(lat + size, lng))))));
    }

    private GeoSpatialDictionary<String> rooms() {
        GeoSpatialDictionary<String> rooms = new GeoSpatialDictionary<>(
                new GeoAABB(new GeoLatLng(51.49, -0.127), 0.02, 0.02), 2, 7);
        rooms.add("R1", room(51.490, -0.128, 0.001), 0);
        rooms.add("R2", room(51.490, -0.126, 0.001), 0);
        // R3 lies inside R1: it spans 51.4905 to 51.4907 and -0.1275 to -0.1273, which is within
        // R1's 51.490 to 51.491 and -0.128 to -0.127.
        rooms.add("R3", room(51.4905, -0.1275, 0.0002), 0);
        // UP has exactly R1's outline but sits on floor 1, so queries must separate rooms by
        // floor, not by shape.
        rooms.add("UP", room(51.490, -0.128, 0.001), 1);
        return rooms;
    }

    @Test
    public void findsTheRoomsHoldingAPointOnItsFloorOnly() {
        GeoSpatialDictionary<String> rooms = rooms();
        // -0.1255 lies within R2, which spans -0.126 to -0.125, and outside both R1 and R3.
        assertEquals(Arrays.asList("R2"), rooms.query(new GeoLatLng(51.4905, -0.1255), 0));
        // This point is inside both R1 and the nested R3, so both rooms come back, in either
        // order.
        List<String> nested = rooms.query(new GeoLatLng(51.4906, -0.1274), 0);
        assertTrue(nested.contains("R1") && nested.contains("R3") && nested.size() == 2);
        assertEquals(Arrays.asList("UP"), rooms.query(new GeoLatLng(51.4905, -0.1275), 1));
        // -0.1265 falls in the gap between R1's east edge at -0.127 and R2's west edge at -0.126.
        assertTrue(rooms.query(new GeoLatLng(51.4905, -0.1265), 0).isEmpty());
        // No room was added on floor 2, so even a point inside R2's outline finds nothing there.
        assertTrue(rooms.query(new GeoLatLng(51.4905, -0.1255), 2).isEmpty());
    }

    @Test
    public void nearestIsTheClosestRoomInMetres() {
        GeoSpatialDictionary<String> rooms = rooms();
        // Between R1 (edge at -0.127) and R2 (edge at -0.126), nearer R2.
        assertEquals("R2", rooms.getNearest(new GeoLatLng(51.4905, -0.1262), 0));
        // -0.1268 is 0.0002 degrees from R1's edge and 0.0008 from R2's, so R1 is the nearest.
        assertEquals("R1", rooms.getNearest(new GeoLatLng(51.4905, -0.1268), 0));
        // UP is the only room on floor 1, so even a point well east of it is nearest to UP.
        assertEquals("UP", rooms.getNearest(new GeoLatLng(51.4905, -0.1200), 1));
    }

    @Test
    public void shapesMeetByOutlineOrContainment() {
        GeoPolygon big = room(51.490, -0.128, 0.001);
        // The anchor of the crossing box lies on the room's east edge at -0.127, so the box meets
        // the outline without lying wholly inside.
        GeoAABB crossing = new GeoAABB(new GeoLatLng(51.4905, -0.127), 0.0004, 0.0002);
        GeoAABB inside = new GeoAABB(new GeoLatLng(51.4905, -0.1275), 0.0001, 0.0001);
        GeoAABB outside = new GeoAABB(new GeoLatLng(51.4905, -0.1250), 0.0001, 0.0001);
        assertTrue(big.intersects(crossing) && crossing.intersects(big));
        assertTrue(big.intersects(inside) && inside.intersects(big));
        assertTrue(!big.intersects(outside));
        assertTrue(big.containsShape(inside) && !big.containsShape(crossing));
        // A point inside the polygon is at distance zero, not at its distance from the outline.
        assertEquals(0, big.distanceToPoint(new GeoLatLng(51.4905, -0.1275)), 0);
        // 0.001 degrees of longitude east of the room at this latitude is about 69 m.
        assertEquals(69.4, big.distanceToPoint(new GeoLatLng(51.4905, -0.126)), 0.5);
    }
}
