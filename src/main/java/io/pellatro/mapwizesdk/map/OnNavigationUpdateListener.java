package io.pellatro.mapwizesdk.map;

/**
 * Callback use when starting a navigation.
 */
public interface  OnNavigationUpdateListener {

    /**
     * Method invoked before the navigation starts.
     */
    void navigationWillStart();

    /**
     * Method invoked when the navigation has started.
     */
    void navigationDidStart();

    void navigationDidFail(Throwable t);

    /**
     * The returned boolean decides whether navigation is recomputed for this info.
     */
    boolean shouldRecomputeNavigation(NavigationInfo info);

}
