package com.evdedex.infra.configuration;

public class ConfigurableResource {
    private String value;

    @Override
    public String toString() {
        // An unset value reads as "null", as in string concatenation.
        return String.valueOf(value).toLowerCase();
    }

    /**
     * The possible types of {@link ConfigurableResource} values.
     */
    public enum ResourceType {
        Integer,
        Color,
        Boolean,
        Dimension,
        String,
    }
}
