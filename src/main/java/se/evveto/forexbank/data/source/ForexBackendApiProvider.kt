/*
 * Returns whatever ForexBackendAPI.create() gives, calling create again on each invoke.
 */
package se.evveto.forexbank.data.source

import kotlin.jvm.functions.Function0
import se.evveto.forexbank.data.source.remote.ForexBackendAPI

object ForexBackendApiProvider : Function0<ForexBackendAPI> {
    override fun invoke() = ForexBackendAPI.create()
}
