/*
 * Names each stage of loading, expanding and saving a playlist and its outcome, plus the freshness
 * and not-found results.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

/**
 * What the playlist manager last did with the playlist, as its status queries report it.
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
