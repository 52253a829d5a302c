package io.pellatro.mapwizesdk.map;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.api.Route;

import java.util.List;

class NavigationHelper {
    /**
     * The location moved onto the nearest point of the route on its floor. The navigation's walked
     * distance and remaining lines follow: routes already passed are dropped, the current one is cut
     * at the snapped point. A location on no floor of the route is returned as it is.
     */
    static IndoorLocation snapToRoute(Navigation navigation, IndoorLocation location) {
        List<Route> routes = navigation.direction.getRoutes();
        Point at = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        Route current = null;
        Feature nearest = null;
        for (Route route : routes) {
            if (location.getFloor() == null || !location.getFloor().equals(route.getFloor()) || route.getPath().size() < 2) {
                continue;
            }
            Feature candidate = TurfMisc.nearestPointOnLine(at, Navigation.points(route), TurfConstants.UNIT_METERS);
            if (nearest == null || candidate.getNumberProperty("dist").doubleValue() < nearest.getNumberProperty("dist").doubleValue()) {
                current = route;
                nearest = candidate;
            }
        }
        if (current == null) {
            return location;
        }
        // Connector climbs are the part of the distance that no route holds, shared among the
        // changes of floor.
        int index = routes.indexOf(current);
        double routesDistance = 0;
        double passed = 0;
        for (int i = 0; i < routes.size(); i++) {
            routesDistance += routes.get(i).getDistance();
            if (i < index) {
                passed += routes.get(i).getDistance();
                navigation.routeFeatures.remove(routes.get(i));
            }
        }
        double climb = routes.size() > 1 ? (navigation.direction.getDistance() - routesDistance) / (routes.size() - 1) : 0;
        Point snapped = (Point) nearest.geometry();
        List<Point> line = Navigation.points(current);
        int segment = nearest.getNumberProperty("index").intValue();
        double along = TurfMeasurement.distance(line.get(segment), snapped, TurfConstants.UNIT_METERS);
        for (int i = 0; i < segment; i++) {
            along += TurfMeasurement.distance(line.get(i), line.get(i + 1), TurfConstants.UNIT_METERS);
        }
        navigation.traveledDistance = passed + index * climb + along;

        navigation.routeFeatures.put(current, Feature.fromGeometry(
                TurfMisc.lineSlice(snapped, line.get(line.size() - 1), LineString.fromLngLats(line))));
        IndoorLocation snappedLocation = new IndoorLocation(location, location.getFloor());
        snappedLocation.setLatitude(snapped.latitude());
        snappedLocation.setLongitude(snapped.longitude());
        return snappedLocation;
    }
}
