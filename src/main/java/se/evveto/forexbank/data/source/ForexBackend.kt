package se.evveto.forexbank.data.source

import se.evveto.forexbank.data.source.remote.ForexBackendAPI

/**
 * Where the forex backend is, and the one API client for it.
 */
object ForexBackend {

    /**
     * The backend's base URL, ending in "/": the system property forexbank.backend.url, else the
     * environment variable FOREXBANK_BACKEND_URL, else this machine. Read on first use, so a test
     * points it at a stand-in it started before that; the API and the connectivity probe then
     * both use it for the rest of the process.
     */
    val baseUrl: String by lazy {
        System.getProperty("forexbank.backend.url")
            ?: System.getenv("FOREXBANK_BACKEND_URL")
            ?: "http://127.0.0.1:8089/"
    }

    /**
     * Created on first use and shared from then on.
     */
    val instance: ForexBackendAPI by lazy { ForexBackendAPI.create() }
}
