/*
 * Connects the JS component named PellatroView to RNPellatroView. React creates and drops view
 * instances here, passes props through the @ReactProp setters, and sends commands that
 * receiveCommand dispatches by the integer ids exported from getCommandsMap. Every command carries
 * a promise id as its first argument and is answered with sendPromiseSuccessToJS or
 * sendPromiseErrorToJS on the view under that id, so JS can settle the matching promise. The
 * directions prop is resolved through a static lookup on PellatroModule, and an id that lookup
 * doesn't know reaches the view as a null direction.
 */
package io.pellatro.rn;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PellatroViewManager extends SimpleViewManager<RNPellatroView> {

    protected static final String PELLATRO_EVENT = "onPellatroEvent";
    /**
     * Command ids. JS calls commands by the names mapped in getCommandsMap, and receiveCommand
     * switches on these values, so each must stay distinct.
     */
    private static final int COMMAND_ZOOM = 1;
    private static final int COMMAND_FLOOR = 2;
    private static final int COMMAND_GOTOPLACE = 3;
    private static final int COMMAND_GETFLOOR = 4;
    private static final int COMMAND_ADD_MARKERS = 5;
    private static final int COMMAND_REPLACE_MARKERS = 6;
    private static final int COMMAND_REMOVE_MARKERS = 7;
    private static final int COMMAND_SET_USER_POSITION = 8;
    private static final String TAG = PellatroViewManager.class.getSimpleName();

    @Override
    protected RNPellatroView createViewInstance(ThemedReactContext reactContext) {
        return new RNPellatroView(reactContext);
    }

    @Override
    public void onDropViewInstance(RNPellatroView view) {
        // The base class handles the drop first, then the view's own onDropViewInstance is told
        // the instance is being discarded.
        super.onDropViewInstance(view);
        view.onDropViewInstance();
    }

    /**
     * Registers onPellatroEvent as a direct event with the same registration name, so the JS prop
     * onPellatroEvent receives the events the view sends under PELLATRO_EVENT.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.of(PELLATRO_EVENT, MapBuilder.of("registrationName", PELLATRO_EVENT));
    }

    @ReactProp(name = "contextId")
    public void setContextId(final RNPellatroView mapView, String contextId) {
        mapView.setContextId(contextId);
    }

    @ReactProp(name = "userPosition")
    public void setUserPosition(final RNPellatroView mapView, ReadableMap userPosition) {
        mapView.setUserPosition(userPosition);
    }

    @ReactProp(name = "options")
    public void setOptions(final RNPellatroView mapView, ReadableMap options) {
        mapView.setOptions(options);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> map = new HashMap<>();
        // The keys are the command names JS uses; changing one breaks callers on the JS side that
        // send the old name.
        map.put("zoom", COMMAND_ZOOM);
        map.put("floor", COMMAND_FLOOR);
        map.put("gotoPlace", COMMAND_GOTOPLACE);
        map.put("getFloor", COMMAND_GETFLOOR);
        map.put("addMarkers", COMMAND_ADD_MARKERS);
        map.put("replaceMarkers", COMMAND_REPLACE_MARKERS);
        map.put("removeMarkers", COMMAND_REMOVE_MARKERS);
        map.put("setUserPosition", COMMAND_SET_USER_POSITION);

        return map;
    }

    @Override
    public void receiveCommand(final RNPellatroView rnMapView, int commandType, ReadableArray args) {

        switch (commandType) {
            case COMMAND_ZOOM : {
                // The promise id is read outside the try so the catch can report any later
                // failure, such as a wrong argument count, against this promise. If args is empty,
                // this read itself throws out of receiveCommand.
                final int promiseId = args.getInt(0);
                try {
                    // args holds the promise id plus the payload, so a size of 2 means exactly one
                    // JS argument.
                    if (args.size() != 2) {
                        throw new IllegalArgumentException("Exactly one argument needed to Zoom");
                    }

                    // fromRNArray turns the JS list into plain maps with Double numbers, e.g.
                    // [{latitude: 48.8, longitude: 2.3, floor: 1}] becomes one HashMap per point.
                    Object[] coordinatesMaps = rnMapView.getPellatroContext().getMapUtil().fromRNArray(args.getArray(1));
                    List<LatLng> latLngs = new ArrayList<>();
                    // Only the first point's floor, if any, is applied to the map
                    boolean floorSet = false;
                    if (coordinatesMaps != null) {
                        for (Object obj : coordinatesMaps) {
                            Map<String, Double> coordinatesMap = (Map<String, Double>) obj;
                            // A point missing latitude or longitude yields a null Double, whose
                            // unboxing into LatLng throws and is reported through the catch below.
                            LatLng latLng = new LatLng(coordinatesMap.get("latitude"), coordinatesMap.get("longitude"));
                            latLngs.add(latLng);
                            if (!floorSet) {
                                Double floor = coordinatesMap.get("floor");
                                if (floor != null) {
                                    // The floor change is made with promise id -1 instead of this
                                    // command's id, so it isn't tied to the zoom promise.
                                    rnMapView.setFloor(-1, floor);
                                }
                                floorSet = true;
                            }
                        }
                    }

                    // An empty or null list ends here with an error on the promise instead of a
                    // zoom call.
                    if (latLngs.size() < 1) {
                        throw new IllegalArgumentException("Unable to zoom without any point");
                    }
                    // No success is sent here; the promise id is handed to zoom, which answers it.
                    rnMapView.zoom(promiseId, latLngs);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to zoom : " + e.getMessage());
                }
            } break;

            case COMMAND_FLOOR : {
                final int promiseId = args.getInt(0);
                try {
                    if (args.size() != 2) {
                        throw new IllegalArgumentException("Change floor command needs exactly one argument : the floor as a number");
                    }
                    // A non-numeric argument makes getDouble throw, which ends in the catch with
                    // an error on the promise.
                    Double floor = args.getDouble(1);
                    rnMapView.setFloor(promiseId, floor);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to change floor : " + e.getMessage());
                }
            } break;

            case COMMAND_GOTOPLACE : {
                final int promiseId = args.getInt(0);
                try {
                    if (args.size() != 2) {
                        throw new IllegalArgumentException("gotoPlace command needs exactly one argument : the placeId as a string");
                    }
                    final String placeId = args.getString(1);
                    // getPlace answers asynchronously, so the promise is settled inside one of the
                    // two callbacks, not when this case returns. Only failures thrown before the
                    // request is started reach the catch below.
                    rnMapView.getPellatroContext().getApi().getPlace(placeId, new ApiCallback<Place>() {
                        @Override
                        public void onSuccess(final Place place) {
                            rnMapView.gotoPlace(promiseId, place);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            rnMapView.sendPromiseErrorToJS(promiseId, "Unable to go to place " + placeId + " : " + throwable.getMessage());
                        }
                    });
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to change floor : " + e.getMessage());
                }
            } break;

            case COMMAND_GETFLOOR : {
                final int promiseId = args.getInt(0);
                try {

                    Map<String, Object> res = new HashMap<>();
                    // The current floor goes back to JS wrapped as {floor: value}.
                    res.put("floor", rnMapView.getFloor());
                    rnMapView.sendPromiseSuccessToJS(promiseId, res);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to retrieve floor : " + e.getMessage());
                }
            } break;
            // Both commands share one path, and replace only adds a prior removeMarkers. For
            // example, replaceMarkers with {placeIds: ["a", "b"], placeListId: "L"} clears the
            // markers, adds markers for a and b, then adds markers for list L.
            case COMMAND_REPLACE_MARKERS:
            case COMMAND_ADD_MARKERS: {
                final int promiseId = args.getInt(0);
                try {
                    if (commandType == COMMAND_REPLACE_MARKERS) {
                        rnMapView.removeMarkers();
                    }
                    ReadableMap data = args.getMap(1);
                    ReadableArray placeIdsArray = data.hasKey("placeIds")?data.getArray("placeIds"):null;
                    // An absent or empty placeIds array is skipped, so a payload with only
                    // placeListId still works.
                    if (placeIdsArray != null && placeIdsArray.size() > 0) {
                        String[] placeIds = new String[placeIdsArray.size()];
                        for(int i=0; i<placeIdsArray.size(); i++) {
                            placeIds[i] = placeIdsArray.getString(i);
                        }
                        rnMapView.addMarkerForPlaceIds(placeIds);
                    }

                    String placelistId = data.hasKey("placeListId")?data.getString("placeListId"):null;
                    if (placelistId != null) {
                        rnMapView.addMarkerForPlaceListId(placelistId);
                    }

                    // Success is sent as soon as the add calls return, with no payload.
                    rnMapView.sendPromiseSuccessToJS(promiseId, null);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to replace/add markers: " + e.getMessage());
                }
            } break;
            case COMMAND_REMOVE_MARKERS : {
                final int promiseId = args.getInt(0);
                try {
                    rnMapView.removeMarkers();
                    rnMapView.sendPromiseSuccessToJS(promiseId, null);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to remove markers : " + e.getMessage());
                }
            } break;
            case COMMAND_SET_USER_POSITION: {
                final int promiseId = args.getInt(0);
                try {
                    ReadableMap data = args.getMap(1);
                    // The command payload wraps the position under a userPosition key, whereas the
                    // userPosition prop passes the map directly.
                    rnMapView.setUserPosition(data.getMap("userPosition"));
                    rnMapView.sendPromiseSuccessToJS(promiseId, null);
                } catch (Throwable e) {
                    rnMapView.sendPromiseErrorToJS(promiseId, "Unable to replace/add markers: " + e.getMessage());
                }
            } break;
            // An unknown id throws out of receiveCommand instead of rejecting a promise, since no
            // promise id has been read at this point.
            default: throw new IllegalArgumentException("Unknown command : " + commandType);
        }
    }

    @ReactProp(name = "directions")
    public void setDirections(final RNPellatroView mapView, ReadableMap options) {
        // directionId is null when the prop is cleared or has no directionId key. isNavigation can
        // be true only when an id is present and the flag is explicitly true.
        String directionId = options==null||!options.hasKey("directionId")?null:options.getString("directionId");
        boolean isNavigation = directionId != null && options.hasKey("isNavigation") && options.getBoolean("isNavigation");
        Direction direction = null;
        if (directionId != null) {
            direction = PellatroModule.getDirection(directionId);
            // The direction stays null, so the view is still called below with null, which the log
            // message describes as clearing directions.
            if (direction == null) {
                Log.e(TAG, "Direction with id " + directionId + " not found. Clear directions.");
            }
        }
        // Failures are only logged because a prop setter has no promise to reject.
        try {
            mapView.directions(direction, isNavigation);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to start directions", e);
        }


    }

    @ReactProp(name = "placeColor")
    public void setPlaceColor(final RNPellatroView mapView, ReadableMap placeColor) {
        mapView.setPlaceColor(placeColor);
    }

    @Override
    public String getName() {
        // The JS side finds this native component by this name, so it must match the name used
        // there.
        return "PellatroView";
    }

}
