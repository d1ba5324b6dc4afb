package com.mivero.retrox

import android.app.Activity
import android.content.Intent
import com.mivero.retrox.stubs.AndroidKeyStoreStub
import com.mivero.retrox.stubs.AppHost
import com.mivero.retrox.stubs.RetroxServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.URL
import java.time.Clock

/** Each test: a new TV (no session) on the host, with the server replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class RetroxTest {

    val app = RuntimeEnvironment.getApplication()!!
    lateinit var server: RetroxServer
    private var propio: MockWebServer? = null

    open val reloj: Clock = Clock.systemUTC()

    @Before
    fun iniciar() {
        AndroidKeyStoreStub.install()
        // DeviceIdManager keeps its preferences for the process: each test starts from a new TV's,
        // taken at once, so that no work left from the test before takes its own back.
        DeviceIdManager::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
        DeviceIdManager.obtenerDeviceId(app)
        server = AppHost.iniciarServidor(app, reloj)
    }

    @After
    fun detener() {
        server.stop()
        propio?.shutdown()
    }

    /** In place of the server replacement, the test's own server gives these answers, by path. */
    fun servidorPropio(vararg respuestas: Pair<String, MockResponse>) {
        server.stop()
        propio?.shutdown()
        propio = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    respuestas.toMap()[request.path] ?: MockResponse().setResponseCode(404)
            }
            start(InetAddress.getLoopbackAddress(), URL(app.getString(R.string.api_base_url)).port)
        }
    }

    fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    fun guardarSesion(token: String = "demo-sala") = AppHost.guardarSesion(app, token)

    fun <T : Activity> lanzar(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The screen that [activity] opens next, within 10 s. */
    fun siguiente(activity: Activity): String? = AppHost.esperar(10) { shadowOf(activity).nextStartedActivity }?.component?.className

    fun <T> esperar(hasta: () -> T?): T? = AppHost.esperar(10, hasta)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun recibido(path: String) = server.recibidos.lastOrNull { it.first == path }?.second
}
