/*
 * A place name and its region, read from one line of a name file.
 */
package com.elnevia.index;

public final class NameEntry {
	public final String name;
	public final String region;

	public NameEntry(final String name, final String region) {
		this.name = name;
		this.region = region;
	}
}
