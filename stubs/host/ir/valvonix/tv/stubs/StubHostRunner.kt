package ir.valvonix.tv.stubs

import android.content.Context
import ir.valvonix.tv.data.ServerStore
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.Sandbox

/**
 * The runner that plays the phone around the app under Robolectric. ValvoNixApplication is final,
 * so instead of an Application subclass this runner does the host's part around the Application's
 * creation: before it (its onCreate builds EncryptedSharedPreferences and reports the launch) it
 * installs the keystore stand-in and starts the stub server with the built-in host routed to it;
 * after it, it registers the TV provider and the decoders, starts the DLNA renderer and points the
 * app's own settings at the stand-ins. Tests use @RunWith(StubHostRunner::class) and [StubHost].
 */
class StubHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private var sandbox: Sandbox? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        this.sandbox = sandbox
        host(sandbox, "beforeApplication")
        super.beforeTest(sandbox, method, bootstrappedMethod)
        host(sandbox, "afterApplication")
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox?.let { host(it, "stop") }
        super.afterTest(method, bootstrappedMethod)
    }

    // Called through the sandbox's class loader, which holds the test's and the app's classes.
    private fun host(sandbox: Sandbox, step: String) {
        try {
            sandbox.bootstrappedClass<Any>(StubHost::class.java).getMethod(step).invoke(null)
        } catch (error: InvocationTargetException) {
            throw error.cause ?: error
        }
    }
}

/** The stand-ins of the running test, set up by [StubHostRunner]. */
object StubHost {
    lateinit var server: StubServer
        private set
    lateinit var renderer: DlnaRenderer
        private set
    lateinit var tvProvider: FakeTvProvider
        private set

    @JvmStatic
    fun beforeApplication() {
        stop()
        FakeAndroidKeyStore.install()
        server = StubServer().start().routeBuiltInHost()
    }

    @JvmStatic
    fun afterApplication() {
        val app = RuntimeEnvironment.getApplication()
        tvProvider = FakeTvProvider.register()
        HostDecoders.install()
        renderer = DlnaRenderer().start()
        app.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE).edit()
            .putString("dlna_discovery_address", renderer.discoveryAddress).apply()
        // onCreate's launch report goes to the built-in host (routed to the stub) and marks it
        // healthy; once that is done, the server setting is pointed at the stub, as a user would.
        val servers = app.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 10_000
        while ((server.launches.isEmpty() || servers.getString("active", null) == null) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        ServerStore(app).select(server.site)
    }

    @JvmStatic
    fun stop() {
        if (::server.isInitialized) runCatching { server.stop() }
        if (::renderer.isInitialized) runCatching { renderer.stop() }
    }
}
