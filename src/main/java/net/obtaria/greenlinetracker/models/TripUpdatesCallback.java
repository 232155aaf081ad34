/*
 * An empty class with no fields, methods or behavior of its own.
 */
package net.obtaria.greenlinetracker.models;

public class TripUpdatesCallback {
}
