/*
 * Runs the initializer on a new builder and returns the built configuration.
 */
package org.acra.config

fun limiterConfiguration(initializer: LimiterConfigurationBuilder.() -> Unit): LimiterConfiguration = LimiterConfigurationBuilder().apply(initializer).build()
