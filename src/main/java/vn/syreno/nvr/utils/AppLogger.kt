/*
 * Formats log lines from named modules and routes them to SLF4J loggers. Each level method builds
 * one message from module, component, event type and details, then looks up the module's logger in
 * a map that is filled once when the object is first used.
 */
package vn.syreno.nvr.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object AppLogger {
    /**
     * RECORDING, STORAGE, EVENT, SYSTEM, SECURITY, PLAYBACK and API all share the "SystemLog"
     * logger, so only the module tag in the message tells their lines apart.
     */
    enum class Module(val loggerName: String) {
        CAMERA("CameraLog"),
        CLOUD("CloudLog"),
        GATEWAY("GatewayLog"),
        HEALTH("HealthLog"),
        RECORDING("SystemLog"),
        STORAGE("SystemLog"),
        EVENT("SystemLog"),
        SYSTEM("SystemLog"),
        SECURITY("SystemLog"),
        PLAYBACK("SystemLog"),
        API("SystemLog")
    }

    /**
     * The map holds an entry for every enum value, so the `!!` lookups below cannot fail for any
     * Module.
     */
    private val loggers: Map<Module, Logger> =
        Module.entries.associateWith { LoggerFactory.getLogger(it.loggerName) }

    /**
     * For example, fmt(CAMERA, "cam1", "CONNECT", "ok") gives "[CAMERA] [cam1] [CONNECT] | ok":
     * the enum name is printed, not its loggerName.
     */
    private fun fmt(module: Module, componentId: String, eventType: String, details: String): String =
        "[$module] [$componentId] [$eventType] | $details"

    fun error(module: Module, componentId: String, eventType: String, details: String, throwable: Throwable? = null) {
        val msg = fmt(module, componentId, eventType, details)
        // The throwable goes to SLF4J as a separate argument so that its stack trace is logged
        // too.
        if (throwable != null) loggers[module]!!.error(msg, throwable)
        else loggers[module]!!.error(msg)
    }

    fun warn(module: Module, componentId: String, eventType: String, details: String, throwable: Throwable? = null) {
        val msg = fmt(module, componentId, eventType, details)
        if (throwable != null) loggers[module]!!.warn(msg, throwable)
        else loggers[module]!!.warn(msg)
    }

    fun info(module: Module, componentId: String, eventType: String, details: String) {
        loggers[module]!!.info(fmt(module, componentId, eventType, details))
    }

    fun debug(module: Module, componentId: String, eventType: String, details: String) {
        loggers[module]!!.debug(fmt(module, componentId, eventType, details))
    }

    fun trace(module: Module, componentId: String, eventType: String, details: String) {
        loggers[module]!!.trace(fmt(module, componentId, eventType, details))
    }
}
