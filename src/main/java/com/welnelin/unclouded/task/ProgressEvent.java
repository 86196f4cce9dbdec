/*
 * Bus event pairing an item key with a progress number.
 */
package com.welnelin.unclouded.task;

public final class ProgressEvent {

	public String key;
	public int percent;
	
	public ProgressEvent(final String key, final int percent) {
		this.key = key;
		this.percent = percent;
	}
}
