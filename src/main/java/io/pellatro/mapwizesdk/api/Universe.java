package io.pellatro.mapwizesdk.api;

/**
 * A view of a venue's content. Two universes are equal when their ids are.
 */
public class Universe {
    String id;
    String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Universe && id != null && id.equals(((Universe) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
