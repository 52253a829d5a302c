/*
 * Declares the UUID strings of one service layout: a write service, a config service and a live
 * service, each with its characteristics. UuidProviderHelper picks an implementation by comparing
 * configServiceUuid with an advertised UUID, ignoring case.
 */
package com.quavivex.eclypsesky.services

/**
 * The GATT services and characteristics of one generation of access point.
 */
interface IUuidProvider {
    val writeServiceUuid: String
    val writeServiceCharacteristicUuid: String
    val configServiceUuid: String
    val configServiceGlobalCharacteristicUuid: String
    val configServiceLightsCharacteristicUuid: String
    val configServiceBlindsCharacteristicUuid: String
    val configServiceActionsCharacteristicUuid: String
    val liveServiceUuid: String
    val liveServiceGlobalCharacteristicUuid: String
    val liveServiceLightsCharacteristicUuid: String
    val liveServiceBlindsCharacteristicUuid: String
    val liveServiceActionsCharacteristicUuid: String
}
