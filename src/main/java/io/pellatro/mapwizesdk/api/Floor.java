package io.pellatro.mapwizesdk.api;

public class Floor {
    private final Double number;

    public Floor(Double number) {
        this.number = number;
    }

    public Double getNumber() {
        return number;
    }

    /**
     * Whether the floor number is the floor's; a missing number and a missing floor are the same.
     */
    public static boolean areSameFloor(Double number, Floor floor) {
        Double other = floor != null ? floor.getNumber() : null;
        return number == null ? other == null : number.equals(other);
    }
}
