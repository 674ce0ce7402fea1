/*
 * Checks two behaviours around the car connection. The connection monitor reports changes from a
 * LiveData of connection types, not repeated values. The method channels answer Dart only between
 * attach and detach. Calls are made from Dart's side of a DartExecutor messenger, so each
 * assertion sees what Dart would receive.
 */
package app.carconnection;

import static com.belvolix.onthego.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarConnectionRulesTest {
    @Test
    public void monitorTellsOnlyChangesAndStopsObserving() {
        MutableLiveData<Integer> types = new MutableLiveData<>();
        List<Object> heard = new ArrayList<>();
        // The monitor gets its LiveData through a supplier, so the test owns the source and sets
        // values directly.
        CarConnectionMonitor monitor = new CarConnectionMonitor(() -> types);
        monitor.setListener(connected -> { heard.add(connected); return Unit.INSTANCE; });
        monitor.start();
        // A second start must not add a second observer, or each change would be heard twice.
        monitor.start();
        types.setValue(1);
        // Type 2 still counts as connected, so nothing new is reported.
        types.setValue(2);
        types.setValue(null);
        // Null followed by 0 yields a single false in all.
        types.setValue(0);
        assertEquals(List.of(true, false), heard);

        monitor.stop();
        assertFalse(types.hasObservers());
        // After stop this value is not observed, so the state stays disconnected.
        types.setValue(3);
        assertFalse(monitor.isConnected());
        // Restarting reads the value the LiveData now holds, 3, and reports it as a change.
        monitor.start();
        assertTrue(monitor.isConnected());
        assertEquals(List.of(true, false, true), heard);
    }

    @Test
    public void channelsAnswerOnlyWhileAttached() {
        DartExecutor executor = new DartExecutor();
        BinaryMessenger dart = executor.getDartSide();
        boolean[] connected = {false};
        CarConnectionChannel car = new CarConnectionChannel(() -> connected[0]);
        List<Object> told = new ArrayList<>();
        new MethodChannel(dart, "com.ralritra.roon/car_connection").setMethodCallHandler((c, r) -> told.add(c.arguments));

        // Sent before attach, this change reaches no one.
        car.sendConnectionChanged(true);
        car.attach(executor);
        car.attach(executor);
        // The supplier is read at call time, so flipping it after attach changes the answer.
        connected[0] = true;
        assertEquals(true, call(dart, "com.ralritra.roon/car_connection", "isCarConnected"));
        // A method name the channel does not handle is read back as notImplemented.
        assertEquals("notImplemented", call(dart, "com.ralritra.roon/car_connection", "carConnected"));
        car.sendConnectionChanged(false);
        car.detach();
        car.sendConnectionChanged(true);
        // Only the change sent while attached arrived.
        assertEquals(List.of(false), told);
        assertEquals("notImplemented", call(dart, "com.ralritra.roon/car_connection", "isCarConnected"));

        // The session channel registers its handler when it is constructed and drops it on
        // dispose.
        V2SessionChannel session = new V2SessionChannel(executor, () -> true);
        assertEquals(true, call(dart, "com.ralritra.roon/android_auto_session", "v2SessionLive"));
        session.dispose();
        assertEquals("notImplemented", call(dart, "com.ralritra.roon/android_auto_session", "v2SessionLive"));
    }
}
