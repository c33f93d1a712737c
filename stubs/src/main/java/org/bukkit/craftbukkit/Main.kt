// Stand-in for the Paper server: started with java -jar in a server folder, it loads plugins/*.jar and
// reads the console; "stop" disables the plug-ins and ends.
package org.bukkit.craftbukkit

import org.bukkit.Server
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main() {
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8"))
    val server = Server(File("."))
    File("plugins").listFiles { file -> file.name.endsWith(".jar") }?.forEach {
        server.loadPlugin(URLClassLoader(arrayOf(it.toURI().toURL()), Server::class.java.classLoader))
    }
    server.enable()
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put) }
    // 20 ticks a second on this thread; the console lines that came in since the last tick are taken first.
    while (true) {
        val taken = generateSequence { lines.poll() }.toList()
        runCatching {
            taken.takeWhile { it != "stop" }.filter { it.isNotBlank() }.forEach(server::line)
            server.tick()
        }.onFailure { it.printStackTrace() }
        if ("stop" in taken) break
        Thread.sleep(50)
    }
    server.disable()
    exitProcess(0)
}
