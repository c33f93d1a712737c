package dev.belnodex.sTutorials

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertTrue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference

/**
 * One stand-in server for the whole test run, with the plug-in loaded from the test class path, as
 * the plug-in's objects keep the first Main.instance. Modrinth is a local HTTP server.
 */
object TestServer {
    val folder: File = Files.createTempDirectory("server").toFile()
    val dataFolder = File(folder, "plugins/S-Tutorials")
    /** The version the local Modrinth answers as the latest; null answers the plug-in's own. */
    val latest = AtomicReference<String?>()
    /**
     * Port 0 takes any free port; the tests read it back from address.port.
     */
    val modrinth = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val out = ByteArrayOutputStream()
    private val server = Server(folder)
    val startLog: String

    init {
        // The handler is a class of its own holding the reference: it first answers while this object
        // is still being made, and a lambda's body would wait for that.
        val latest = latest
        modrinth.createContext("/project/s-tutorials/version", object : HttpHandler {
            override fun handle(exchange: HttpExchange) {
                // body.length is the character count; it equals the byte count only while the body
                // is ASCII.
                val body = """[{"version_number": "${latest.get() ?: Main.instance.pluginMeta.version}"}, {"version_number": "0.1"}]"""
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
        })
        modrinth.start()
        // Set before the plug-in loads, so the startup update check already goes to the local
        // server.
        System.setProperty("modrinth.api", "http://127.0.0.1:${modrinth.address.port}")
        // Everything the stub server and the plug-in print lands in out, which capture and
        // startLog read.
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        server.loadPlugin(javaClass.classLoader)
        server.enable()
        // The update check answers off the main thread.
        repeat(100) { if ("version of S-Tutorials" !in out.toString(Charsets.UTF_8)) Thread.sleep(50) }
        startLog = out.toString(Charsets.UTF_8)
    }

    /** Returns what the server printed while the block ran. */
    fun capture(block: () -> Unit): String {
        // Drops everything printed earlier, startLog included, so only the block's output is
        // returned.
        out.reset()
        block()
        return out.toString(Charsets.UTF_8)
    }

    /** Types each line on the console and lets the tasks it starts run. */
    fun type(vararg lines: String) = capture { lines.forEach { server.line(it); repeat(6) { server.tick() } } }

    /** Types the lines within one tick, as players' packets come in before the tasks run. */
    fun sameTick(vararg lines: String) = capture { lines.forEach(server::line); repeat(6) { server.tick() } }

    /** Runs the block with the data folder's file changed, then puts it back and reloads. */
    fun <T> withFile(path: String, change: (String) -> String, block: () -> T): T {
        val file = File(dataFolder, path)
        val original = file.readText()
        file.writeText(change(original))
        try {
            return block()
        } finally {
            // The original text comes back even when the block throws. The reload then makes the
            // plug-in drop the change for later tests.
            file.writeText(original)
            type("stutorials reload")
        }
    }

    fun assertShows(out: String, vararg texts: String) = texts.forEach { assertTrue(it in out) { "\"$it\" not in:\n$out" } }
}
