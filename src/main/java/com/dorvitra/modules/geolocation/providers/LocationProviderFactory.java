/*
 * Maps a provider id from Config to a new provider bound to the service given at construction,
 * building a fresh instance on each call.
 */
package com.dorvitra.modules.geolocation.providers;

import com.dorvitra.modules.geolocation.LocationService;

/**
 * Builds the provider for a config's locationProvider id.
 */
public class LocationProviderFactory {
    public static final int ACTIVITY_PROVIDER = 0;

    private final LocationService locationService;

    public LocationProviderFactory(LocationService locationService) {
        this.locationService = locationService;
    }

    public AbstractLocationProvider getInstance(int locationProvider) {
        switch (locationProvider) {
            case ACTIVITY_PROVIDER:
                return new ActivityRecognitionLocationProvider(locationService);
            default:
                // Any id other than 0 throws at once rather than returning null.
                throw new IllegalArgumentException("Provider not found: " + locationProvider);
        }
    }
}
