/*
 * Actions exchanged with the central server while distributing maps.
 */
package enums

enum DistributionMapAction {
    HAS_PENDING_DISTRIBUTION_MAPS,
    REQUEST_DISTRIBUTION_MAP,
    RESPONSE_DISTRIBUTION_MAP,
    REQUEST_DISTRIBUTION_MAP_PROCESS,
    REQUEST_DISTRIBUTION_MAP_PROCESS_FAILED
}
