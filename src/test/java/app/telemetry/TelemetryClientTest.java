/*
 * Checks that TelemetryClient.sendRequest binds to the Play services telemetry service and passes
 * its record over the binder. Robolectric routes the bind intent to a local Binder, which checks
 * the interface token and transaction code and unparcels the record. Idling the main looper lets
 * the bind and the call finish before the returned TaskHandle and the received record are checked.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import internal.TelemetryOptions;
import internal.TelemetryRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tasks.TaskHandle;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryClientTest {
    @Test
    public void sendRequestHandsTheRecordToTheServiceBinderAndCompletes() {
        Application app = RuntimeEnvironment.getApplication();
        List<TelemetryRecord> received = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The client writes the interface token first, so it must be read and checked
                // before the payload.
                data.enforceInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
                assertEquals(1, code);
                // A leading int flags whether a record follows: nonzero means it is read through
                // its CREATOR, zero is kept as null.
                received.add(data.readInt() != 0 ? TelemetryRecord.CREATOR.createFromParcel(data) : null);
                return true;
            }
        };
        Intent bind = new Intent("com.google.android.gms.common.telemetry.service.START")
                .setPackage("com.google.android.gms");
        // With this registration, bindService for the matching intent connects to service under
        // that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "TelemetryService"), service);

        Bundle values = new Bundle();
        values.putLong("latency", 42L);
        TaskHandle handle = new TelemetryClient(app, new TelemetryOptions("ClientTelemetry.API"))
                .sendRequest(new TelemetryRecord(7, values));
        // Idling runs the queued service connection and the transaction, so the handle is complete
        // before it is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(handle.isComplete());
        assertNull(handle.getException());
        assertEquals(1, received.size());
        assertEquals(7, received.get(0).version);
        assertEquals(42L, received.get(0).values.getLong("latency"));
    }
}
