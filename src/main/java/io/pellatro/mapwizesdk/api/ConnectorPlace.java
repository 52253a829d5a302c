package io.pellatro.mapwizesdk.api;

/**
 * A place that joins floors, such as an elevator or stairs.
 */
class ConnectorPlace extends Place {
}
