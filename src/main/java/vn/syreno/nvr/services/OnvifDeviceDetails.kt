/*
 * Holds a device's five identifying text fields as one immutable value.
 */
package vn.syreno.nvr.services

/**
 * Being a data class, equality and hashing compare all five fields.
 */
data class OnvifDeviceDetails(
    val manufacturer: String,
    val model: String,
    val firmwareVersion: String,
    val serialNumber: String,
    val hardwareId: String
)
