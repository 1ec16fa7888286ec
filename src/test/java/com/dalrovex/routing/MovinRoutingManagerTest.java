/*
 * Robolectric tests of MovinRoutingManager on the BRITAIN map. Helpers find a room's position by
 * name, block on getRoute through MovinSDKTest.await, and flatten the instructions into
 * indicator-plus-text strings. One test stops routing data from being cached, so the route comes
 * from the server. The other polls the manager's private routingEngine field until it holds a
 * LocalRouteProvider, then routes on the device. Both compare the default route with the
 * accessible one, which takes the lift, and reset() clears the SDK's static state after each test.
 */
package com.dalrovex.routing;

import static com.dalrovex.sdk.MovinSDKTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovinRoutingManagerTest {
    /**
     * Passed as the feature list with every getRoute call made through route().
     */
    private static final List<String> FEATURES = Arrays.asList(MovinRouteInstruction.MovinRouteInstructionFeatureFloors,
            MovinRouteInstruction.MovinRouteInstructionFeatureToDestinationRoom, MovinRouteInstruction.MovinRouteInstructionFeatureToFloorChanger);

    @After
    public void reset() {
        MovinSDK.reset();
    }

    /**
     * Returns the origin of the bounding box of the first entity whose name equals room, on that
     * entity's floor as a float; an unknown name fails the test with an AssertionError carrying
     * the name.
     */
    private static FloorPosition middleOf(MovinMap map, String room) throws Exception {
        for (MovinEntity entity : MovinSDKTest.<List<MovinEntity>>await(map::getEntities)) {
            if (entity.getName().equals(room)) {
                return new FloorPosition((float) entity.getFloor(), entity.getGeometry().getBoundingBox().getOrigin());
            }
        }
        throw new AssertionError(room);
    }

    private static MovinRoute route(MovinRoutingManager manager, FloorPosition from, FloorPosition to, boolean accessible) throws Exception {
        // Blocks until getRoute reports back, for at most await's 20-second limit, and returns the
        // route it passed, which is whatever came with the callback even when it carried an error.
        return MovinSDKTest.<MovinRoute>await(l -> manager.getRoute(from, to, FEATURES, accessible, l));
    }

    private static List<String> texts(MovinRoute route) {
        List<String> texts = new ArrayList<>();
        for (MovinRouteInstruction instruction : route.getInstructions()) {
            // Each string is the indicator, a space, then the translated text, for example
            // "MovinRouteInstructionIndicatorGoTo Arrive at Room B1.2".
            texts.add(instruction.getIndicator() + " " + instruction.getText().getTranslated());
        }
        return texts;
    }

    @Test
    public void theServerFindsARouteToAnotherFloorWithInstructions() throws Exception {
        // With routing data not to be cached, routes come from the server.
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING, MovinCacheProtocol.doNotCache());
        // initialize returns the failure exception, so null means the SDK started.
        assertNull(MovinSDKTest.initialize());
        MovinMap map = MovinSDK.getMap(MovinSDKTest.BRITAIN);
        MovinRoute route = route(new MovinRoutingManager(map), middleOf(map, "B0.1"), middleOf(map, "B1.2"), false);
        // The path starts on floor 0 and ends on floor 1, so the route changes floors; a delta of
        // 0 demands exact floor values.
        assertEquals(0f, route.getPath().get(0).floor, 0);
        assertEquals(1f, route.getPath().get(route.getPath().size() - 1).floor, 0);
        assertTrue(route.getDistance() > 60);
        assertEquals(Arrays.asList("MovinRouteInstructionIndicatorGoTo Go to Stairs B0",
                "MovinRouteInstructionIndicatorStairsUp Take the stairs to level 1",
                "MovinRouteInstructionIndicatorGoTo Arrive at Room B1.2"), texts(route));
        // The flag that reaches the provider as "accessible" makes the server's route take the lift.
        assertEquals("MovinRouteInstructionIndicatorElevatorUp Take the lift to level 1",
                texts(route(new MovinRoutingManager(map), middleOf(map, "B0.1"), middleOf(map, "B1.2"), true)).get(1));
    }

    @Test
    public void onTheDeviceAnAccessibleRouteTakesTheLift() throws Exception {
        assertNull(MovinSDKTest.initialize());
        MovinMap map = MovinSDK.getMap(MovinSDKTest.BRITAIN);
        MovinRoutingManager manager = new MovinRoutingManager(map);
        // The field may not hold a LocalRouteProvider right after construction, so reflection
        // reads it every 50 ms for up to 100 tries, about 5 s, before the assert below.
        java.lang.reflect.Field engine = MovinRoutingManager.class.getDeclaredField("routingEngine");
        engine.setAccessible(true);
        for (int i = 0; i < 100 && !(engine.get(manager) instanceof LocalRouteProvider); i++) {
            Thread.sleep(50);
        }
        assertTrue(engine.get(manager) instanceof LocalRouteProvider);
        FloorPosition from = middleOf(map, "B0.1"), to = middleOf(map, "B1.2");
        // Without the accessible flag, the second instruction takes the stairs.
        assertEquals("MovinRouteInstructionIndicatorStairsUp Take the stairs to level 1", texts(route(manager, from, to, false)).get(1));
        // The flag that reaches the provider as "accessible" makes stairs all but barred.
        assertEquals(Arrays.asList("MovinRouteInstructionIndicatorGoTo Go to Lift B0",
                "MovinRouteInstructionIndicatorElevatorUp Take the lift to level 1",
                "MovinRouteInstructionIndicatorGoTo Arrive at Room B1.2"), texts(route(manager, from, to, true)));
    }
}
