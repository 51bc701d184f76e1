/*
 * Five-level rating that Connectivity collapses into the three-state Quality before returning it.
 */
package com.library.ping.task;

public enum ConnQuality {
	POOR,
	MODERATE,
	GOOD,
	EXCELLENT,
	UNKNOWN
}
