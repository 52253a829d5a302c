/*
 * Mirrors the first provider's twelve UUIDs; each differs from its counterpart only in the final
 * hex digit, 2 instead of 1. That one digit in configServiceUuid is what lets UuidProviderHelper
 * tell the two layouts apart, since it returns the first provider in its list whose value matches.
 */
package com.quavivex.eclypsesky.services

object UnitouchV2UuidProvider : IUuidProvider {
    override val writeServiceUuid = "7d1a0100-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val writeServiceCharacteristicUuid = "7d1a0200-3b5c-4e2f-8a91-c6e04b2d1f72"
    /**
     * Must stay distinct from the other provider's configServiceUuid, or the helper would always
     * return whichever provider comes first in its list.
     */
    override val configServiceUuid = "7d1a0300-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val configServiceGlobalCharacteristicUuid = "7d1a0400-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val configServiceLightsCharacteristicUuid = "7d1a0500-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val configServiceBlindsCharacteristicUuid = "7d1a0600-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val configServiceActionsCharacteristicUuid = "7d1a0700-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val liveServiceUuid = "7d1a0800-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val liveServiceGlobalCharacteristicUuid = "7d1a0900-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val liveServiceLightsCharacteristicUuid = "7d1a1000-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val liveServiceBlindsCharacteristicUuid = "7d1a1100-3b5c-4e2f-8a91-c6e04b2d1f72"
    override val liveServiceActionsCharacteristicUuid = "7d1a1200-3b5c-4e2f-8a91-c6e04b2d1f72"
}
