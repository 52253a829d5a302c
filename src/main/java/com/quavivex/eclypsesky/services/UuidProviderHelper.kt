package com.quavivex.eclypsesky.services

object UuidProviderHelper {
    private val providers = listOf(UnitouchV1UuidProvider, UnitouchV2UuidProvider)

    /**
     * The provider whose configuration service is the advertised service UUID, ignoring case.
     *
     * @throws IllegalArgumentException when no provider advertises that service
     */
    fun getServiceAndCharacteristicUuids(advertisedName: String): IUuidProvider =
        providers.firstOrNull { it.configServiceUuid.equals(advertisedName, ignoreCase = true) }
            ?: throw IllegalArgumentException("No services known for advertised service $advertisedName")
}
