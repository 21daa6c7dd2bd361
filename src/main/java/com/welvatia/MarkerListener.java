package com.welvatia;

/**
 * Listener handed to {@link RedirectReportTask}.
 */
public interface MarkerListener {
}
