/*
 * Checks the React Native module through the application's own host: the module and the device
 * event emitter are taken from its ReactNativeHost, and events sent to JavaScript are read from
 * emittedEvents. A LinkApiServer started before each test and closed after serves the flow, and
 * its received list shows requests that reached it. start() is expected to launch
 * BelsaroMainActivity from the current activity and to forward the flow's events, and close() is
 * expected to finish that activity. A second test pins the errors for event values of types the
 * bridge does not accept.
 */
package com.reactlibrary

import android.app.Activity
import android.os.Looper
import com.belsaro.Belsaro
import com.belsaro.BelsaroMainActivity
import com.belsaro.standin.LinkApiServer
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The React Native host creates the app's packages' modules, and JavaScript runs the link SDK through ARBelsaroSdk. */
@RunWith(RobolectricTestRunner::class)
class ARBelsaroSdkModuleTest {
    private lateinit var server: LinkApiServer
    /**
     * Initialised with each test instance, since JUnit creates a new instance for every test
     * method.
     */
    private val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    private val module = host.getNativeModule(ARBelsaroSdkModule::class.java)
    private val emitter = host.reactContext.getJSModule(RCTDeviceEventEmitter::class.java)

    @Before
    fun startServer() {
        server = LinkApiServer().start()
    }

    @After
    fun stopServer() = server.close()

    /** The emitted events of that name, each as its values. */
    private fun events(name: String) = emitter.emittedEvents.filter { it.name == name }
        .map { (it.data as ReadableMap).toHashMap() }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 10 seconds, idling the main looper so that posted work runs, and fails
        // with "timed out" once the time is up.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun startOpensTheFlowFromTheCurrentActivityAndTheListenersEventsReachJavaScript() {
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resuming the host with this activity makes it the current activity that start launches
        // from.
        host.reactContext.onHostResume(current)

        module.start(writableMapOf(mapOf("pluginKey" to "pk_demo_lender", "apiHost" to server.apiHost, "serviceHost" to server.url)))
        // Robolectric only records the started intent, so the test builds the flow activity from
        // that intent itself.
        val started = shadowOf(current).nextStartedActivity
        assertEquals(BelsaroMainActivity::class.java.name, started.component?.className)
        val flow = Robolectric.buildActivity(BelsaroMainActivity::class.java, started).setup().get()
        // The flow runs against the stand-in: the plugin from apiHost, analytics to serviceHost.
        waitFor { Belsaro.instance.config.companyName == "Demo Lender" && server.received.isNotEmpty() }
        // The first UI event expected is the intro screen opening, without a deep link.
        assertEquals(mapOf("name" to "intro - opened", "properties" to hashMapOf("deepLink" to false)), events("onUIEvent")[0])

        module.close()
        // Idling runs the main-thread work that close posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(flow.isFinishing)
        assertEquals("link closed", events("onUIEvent").last()["name"])
        // onClose is expected exactly once, with an empty map.
        assertEquals(listOf(hashMapOf<String, Any>()), events("onClose"))
    }

    @Test
    fun anEventValueOfAnUnsupportedTypeThrows() {
        // Long values are refused both in a map and inside an array, and each path reports a
        // different message.
        val inMap = assertThrows(IllegalArgumentException::class.java) { module.onUIEvent("amount", mapOf("cents" to 1L)) }
        val inArray = assertThrows(IllegalArgumentException::class.java) { module.onUIEvent("ids", mapOf("ids" to arrayOf(1L))) }

        assertEquals("Unsupported value type java.lang.Long for key [cents]", inMap.message)
        assertEquals("Unsupported type java.lang.Long", inArray.message)
    }
}
