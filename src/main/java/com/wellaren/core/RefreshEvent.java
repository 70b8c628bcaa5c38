/*
 * An event that carries a single action string, fixed at construction.
 */
package com.wellaren.core;

public final class RefreshEvent {
	public final String action;

	public RefreshEvent(String action) {
		this.action = action;
	}
}
