package io.pellatro.mapwizesdk.map;

/**
 * How the camera follows the user's location: not at all, north up, or turned with the heading.
 */
public enum FollowUserMode {
    NONE,
    FOLLOW_USER,
    FOLLOW_USER_AND_HEADING
}
