package com.welnelin.unclouded.task;

/**
 * Posted when the shared links of a selection have been made and handed on.
 */
public final class LinksEvent {
}
