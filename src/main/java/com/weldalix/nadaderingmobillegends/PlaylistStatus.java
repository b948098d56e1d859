package com.weldalix.nadaderingmobillegends;

// The state of a playlist manager's last load, expansion or save.
enum PlaylistStatus
{
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING, STALE, FRESH, NOT_FOUND
}
