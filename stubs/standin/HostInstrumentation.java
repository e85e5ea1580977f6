// Host helper: Robolectric hands bindService a null binder unless told otherwise. Like Android,
// this creates a bound service on its first bind and hands its binder to every connection, and
// destroys it when its last connection unbinds. It is named in robolectric.properties.
package standin;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Android binds and unbinds on its own main thread; a call from a worker goes there.
            new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
            // From a worker thread this returns true before any lookup is made, whereas Android
            // returns false when the service cannot be found.
            return true;
        }
        ComponentName component = intent.getComponent();
        if (component != null) {
            synchronized (running) {
                ServiceController<? extends Service> service = running.get(component);
                if (service == null) {
                    try {
                        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                        service = Robolectric.buildService(type, intent).create();
                    } catch (ClassNotFoundException e) {
                        // A service class that cannot be loaded throws here, where Android's
                        // bindService returns false.
                        throw new IllegalArgumentException(e);
                    }
                    running.put(component, service);
                }
                connections.put(connection, component);
                // onBind runs on every bind here, while Android calls it once per distinct intent
                // and reuses that binder.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, component, service.get().onBind(intent));
            }
        }
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> unbindService(connection));
            return;
        }
        super.unbindService(connection);
        synchronized (running) {
            ComponentName component = connections.remove(connection);
            if (component != null && !connections.containsValue(component)) {
                running.remove(component).unbind().destroy();
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (running) {
            running.clear();
            connections.clear();
        }
    }
}
