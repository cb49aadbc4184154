/*
 * Stand-in for Google Play services' side of the Maps library (part of the device, which
 * Robolectric lacks): the served Maps library asks Play services for its map, and without them
 * MapView and BitmapDescriptorFactory fail. This map draws nothing, is ready as soon as asked and
 * keeps the position of each marker it is given. install() puts it in place for the running app.
 */
package device;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapsStandIn {

    /** The bus positions the map was given, in order. */
    public final List<LatLng> markers = Collections.synchronizedList(new ArrayList<>());

    /** Makes the Maps library create its maps here, and gives the stand-in. */
    public static MapsStandIn install() throws Exception {
        MapsStandIn maps = new MapsStandIn();
        Field creator = Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredField("zzcl");
        creator.setAccessible(true);
        creator.set(null, maps.standIn(Class.forName("com.google.android.gms.maps.internal.zze")));
        return maps;
    }

    private Object standIn(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returnType = method.getReturnType();
            switch (method.getName()) {
                case "getMapAsync":
                    Object map = standIn(IGoogleMapDelegate.class);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            Class.forName("com.google.android.gms.maps.internal.zzap").getMethod("zza", IGoogleMapDelegate.class).invoke(args[0], map);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    return null;
                case "onCreateView":
                    return ObjectWrapper.wrap(new View(RuntimeEnvironment.getApplication()));
                case "addMarker":
                    LatLng at = ((MarkerOptions) args[0]).getPosition();
                    markers.add(at);
                    return Proxy.newProxyInstance(returnType.getClassLoader(), new Class<?>[]{returnType}, (marker, markerMethod, markerArgs) -> markerMethod.getName().equals("getPosition") ? at : zero(markerMethod.getReturnType()));
                default:
                    if (returnType == IObjectWrapper.class) return ObjectWrapper.wrap(method.getName());
                    if (returnType.isInterface() && returnType.getName().startsWith("com.google")) return standIn(returnType);
                    return zero(returnType);
            }
        });
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }
}
