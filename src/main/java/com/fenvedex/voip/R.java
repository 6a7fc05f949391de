package com.fenvedex.voip;

/**
 * Empty R stub; the UI is created programmatically, so no resources are used.
 */
public final class R {
    private R() {}
}
