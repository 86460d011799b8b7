package com.evdedex.infra.configuration;

public class ConfigurableResource {
    private String value;

    @Override
    public String toString() {
        // Throws NullPointerException while value is null; nothing shown here assigns it.
        return value.toLowerCase();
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
