/*
 * Returns whatever ForexBackendAPI.create() gives, calling create again on each invoke.
 */
package se.evveto.forexbank.data.source

import se.evveto.forexbank.data.source.remote.ForexBackendAPI

object ForexBackendApiProvider : () -> ForexBackendAPI {
    override fun invoke() = ForexBackendAPI.create()
}
