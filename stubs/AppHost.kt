package com.mivero.retrox.stubs

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mivero.retrox.DeviceIdManager
import com.mivero.retrox.R
import com.mivero.retrox.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the TV that runs the app: under Robolectric, with the keystore stand-in and the
 * server replacement, it starts SplashActivity as the launcher would, follows the screens the app
 * opens, and prints the one it stays on with what that screen shows.
 *   mvn test -Dtest=AppHost                      a new TV
 *   mvn test -Dtest=AppHost -Dsession=demo-sala  with a session stored as a login would store it
 *   -Dclick=Canales,Series                       then clicks those texts in turn, printing each screen
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val server = iniciarServidor(app)
        System.getProperty("session")?.let { guardarSesion(app, it) }
        var activity = seguir(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        mostrar(activity)
        System.getProperty("click")?.split(',')?.forEach { texto ->
            println("\n-> $texto")
            // The text's view, or the list item holding it
            val vista = conTexto(activity.window.decorView, texto)
            generateSequence(vista) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
                ?: println("(\"$texto\" is not on screen)")
            activity = seguir(activity)
            mostrar(activity)
        }
        server.stop()
    }

    /** Waits for the screens that [activity] opens, and returns the last one. */
    private fun seguir(activity: Activity): Activity {
        val next = esperar(3) { shadowOf(activity).nextStartedActivity } ?: return activity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return seguir(Robolectric.buildActivity(cls, next).setup().get())
    }

    private fun mostrar(activity: Activity) {
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (closed)" else ""} ==")
        println(textos(activity.window.decorView).joinToString("\n"))
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
        ShadowToast.reset()
    }

    private fun conTexto(view: View, texto: String): View? = when {
        view is TextView && view.text.toString() == texto -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { conTexto(view.getChildAt(it), texto) }
        else -> null
    }

    companion object {
        fun iniciarServidor(context: Context, reloj: Clock = Clock.systemUTC()) =
            RetroxServer(URL(context.getString(R.string.api_base_url)).port, reloj)

        /** A session as a successful login stores it (RetroxRepository.login), by default live for 30 days. */
        fun guardarSesion(context: Context, token: String, vence: LocalDateTime = ahoraCR().plusDays(30)) {
            DeviceIdManager.guardarSesion(
                context, token = token, cliente = "Ana Rojas", expiresIn = 3600, plan = "Familiar",
                fechaVencimiento = vence.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), codigo = "RTX-2024",
                activo = true, maxDispositivos = 3, dispositivosExtra = 1, planMoneda = "USD", timezone = "America/Costa_Rica"
            )
        }

        fun ahoraCR(): LocalDateTime = LocalDateTime.now(ZoneId.of("America/Costa_Rica"))

        /** Runs the main looper in 100 ms steps, up to [segundos] of wall time, until [hasta] gives non-null. */
        fun <T> esperar(segundos: Long, hasta: () -> T?): T? {
            val fin = System.nanoTime() + TimeUnit.SECONDS.toNanos(segundos)
            while (System.nanoTime() < fin) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
                hasta()?.let { return it }
                Thread.sleep(20)
            }
            return null
        }

        /** The texts of the views shown on screen, in layout order. */
        fun textos(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotBlank() } ?: view.hint)?.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
