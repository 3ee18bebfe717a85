package com.mivorio.dev872461.app1019666;

/**
 * State of a playlist manager job. Stored with name() and read back with valueOf(), so the
 * spelling of each constant must not change.
 */
public enum PlaylistStatus
{
    /**
     * valueOf throws on an unknown name, so renaming or removing a constant breaks stored values.
     */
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
