/*
 * Names each stage a playlist manager can be in (loading, expanding, saving) and how each stage
 * ended: done, not found, error or cancelled.
 */
package net.mivorio.dev540217.app656642;

/**
 * The step a playlist manager is at, or how its last step ended. The managers store the name in
 * their shared preferences, so the constant names must stay.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
