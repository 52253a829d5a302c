package io.pellatro.mapwizesdk.api;

import org.json.JSONObject;

/**
 * A venue's walking graph as the offline store keeps it: nodes with positions and floors, and the
 * edges between them.
 */
class DirectionGraph {
    private final JSONObject graph;

    DirectionGraph(JSONObject graph) {
        this.graph = graph;
    }
}
