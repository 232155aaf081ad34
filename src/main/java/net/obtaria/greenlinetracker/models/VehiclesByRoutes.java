/*
 * Wraps a list of Mode entries, exposed only through a getter.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class VehiclesByRoutes {
    private List<Mode> mode;

    public List<Mode> getMode() {
        return mode;
    }
}
