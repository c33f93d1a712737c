package dev.belnodex.sTutorials.utils

import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object UpdateChecker {

    /**
     * The version number of the newest version Modrinth lists for the project, or null when the
     * lookup fails. The API is https://api.modrinth.com/v2 unless the system property modrinth.api
     * names another.
     */
    fun getLatestModrinthRelease(slug: String): String? = runCatching {
        val api = System.getProperty("modrinth.api", "https://api.modrinth.com/v2")
        val request = HttpRequest.newBuilder(URI.create("$api/project/$slug/version")).build()
        val body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        // The first array entry counts as the newest. An empty array, a body that is not an array
        // or a missing field throws, and so gives null like a network failure.
        JsonParser.parseString(body).asJsonArray[0].asJsonObject["version_number"].asString
    }.getOrNull()
}
