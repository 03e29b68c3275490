/*
 * Stand-in for a device's per-network sockets: a Robolectric shadow of android.net.Network whose
 * openConnection opens the URL on this machine (Robolectric's own throws NoSuchMethodError).
 * Applied to every Robolectric run through robolectric.properties.
 */
package stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.net.URLConnection

@Implements(Network::class)
class ShadowNetworkOnHost : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
