/*
 * Names the stages of loading, expanding and saving a playlist, each with its outcomes, such as
 * error or cancelled.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

/**
 * Status of a playlist manager, stored under its name() and sent as the STATUS extra.
 */
public enum PlaylistStatus
{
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
