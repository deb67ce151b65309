package com.atlassian.macrolimiter;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of every limitation, permit set and statistics map: a kind of entity (such as "macro") and
 * its name. Serializable, since nodes exchange statistics records keyed by it.
 */
public class MonitoredEntity implements Serializable {
    private final String type;
    private final String name;

    public MonitoredEntity(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MonitoredEntity)) {
            return false;
        }
        MonitoredEntity that = (MonitoredEntity) o;
        // Both fields are compared, null included. Entities built separately from the same strings
        // therefore share limitations, permits and statistics.
        return Objects.equals(type, that.type) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        // Gives "macro:chart" for the chart macro, the form printed in the example output.
        return type + ":" + name;
    }
}
