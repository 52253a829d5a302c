/*
 * Stand-in for the Mapbox map renderer (not the real SDK): style expressions, with only the operators the code
 * builds, evaluated against a feature's properties.
 */
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The feature's property of that name, null when it has none. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression eq(Expression compareOne, Object compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression neq(Expression compareOne, Object compareTwo) {
        return new Expression("!=", compareOne, compareTwo);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression toBool(Expression input) {
        return new Expression("to-boolean", input);
    }

    /** The first of the inputs that is not null. */
    public static Expression coalesce(Expression... input) {
        return new Expression("coalesce", (Object[]) input);
    }

    /** What the expression gives for this feature: null, a Boolean, a Double, a String or a JsonElement. */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "get":
                String key = (String) arguments[0];
                return feature.properties() != null && feature.hasProperty(key) ? fromJson(feature.getProperty(key)) : null;
            case "literal":
                return arguments[0];
            case "==":
                return same(value(0, feature), value(1, feature));
            case "!=":
                return !same(value(0, feature), value(1, feature));
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(value(i, feature))) {
                        return false;
                    }
                }
                return true;
            case "!":
                return !Boolean.TRUE.equals(value(0, feature));
            case "to-boolean":
                Object value = value(0, feature);
                if (value instanceof Boolean) {
                    return value;
                } else if (value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    return number != 0 && !Double.isNaN(number);
                } else if (value instanceof String) {
                    return !((String) value).isEmpty();
                }
                return value != null;
            case "coalesce":
                for (int i = 0; i < arguments.length; i++) {
                    Object candidate = value(i, feature);
                    if (candidate != null) {
                        return candidate;
                    }
                }
                return null;
            default:
                throw new IllegalStateException("Unknown operator " + operator);
        }
    }

    /** Whether a filter lets the feature through. */
    public boolean matches(Feature feature) {
        return Boolean.TRUE.equals(evaluate(feature));
    }

    private Object value(int index, Feature feature) {
        Object argument = arguments[index];
        return argument instanceof Expression ? ((Expression) argument).evaluate(feature) : argument;
    }

    private static boolean same(Object one, Object two) {
        if (one instanceof Number && two instanceof Number) {
            return ((Number) one).doubleValue() == ((Number) two).doubleValue();
        }
        return Objects.equals(one, two);
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        } else if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            return primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString();
        }
        return element;
    }

    @Override
    public String toString() {
        List<Object> parts = new ArrayList<>();
        parts.add('"' + operator + '"');
        for (Object argument : arguments) {
            parts.add(argument instanceof String ? '"' + (String) argument + '"' : argument);
        }
        return Arrays.toString(parts.toArray());
    }
}
