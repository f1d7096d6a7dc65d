package com.valrovan.amjad;

/**
 * Where a playlist manager's last load, expand or save stands. The managers store it by name in
 * their preferences, so it is read back whatever the running instance.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
