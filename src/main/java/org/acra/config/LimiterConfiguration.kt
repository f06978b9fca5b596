/*
 * Adds a built limiter configuration to the core builder's plugin configurations.
 */
package org.acra.config

import org.acra.ktx.plus

@Suppress("unused")
fun CoreConfigurationBuilder.limiter(initializer: LimiterConfigurationBuilder.() -> Unit) {
    pluginConfigurations += LimiterConfigurationBuilder().apply(initializer).build()
}
