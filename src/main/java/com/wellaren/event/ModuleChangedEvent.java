package com.wellaren.event;

/**
 * Posted after modules were added or changed, so lists of modules reload.
 */
public final class ModuleChangedEvent {
}
