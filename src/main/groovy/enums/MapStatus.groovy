/*
 * Load state of a promotion map file.
 */
package enums

enum MapStatus {
    ACTIVE, INACTIVE, INVALID, NOT_EXISTS
}
