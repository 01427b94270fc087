// Stand-in for Google Play services' location (not app code; Play services do not run under
// Robolectric). A shadow of LocationServices hands the app a FusedLocationProviderClient that
// answers with the phone position a run sets. Give it with
// @Config(shadows = [StandInLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"]).
package stubs

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class StandInLocationServices {
    companion object {
        /** The phone's position, as its GPS would give it. */
        @Volatile
        var location: Location? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { proxy, method, args ->
                when (method.name) {
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(location)
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args[0]
                    "toString" -> "StandInFusedLocationProviderClient"
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
    }
}
