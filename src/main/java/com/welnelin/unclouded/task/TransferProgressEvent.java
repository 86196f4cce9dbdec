package com.welnelin.unclouded.task;

/**
 * Byte progress of one transfer: the fraction done, the item's id and name, its total size and
 * the bytes moved so far.
 */
public final class TransferProgressEvent {

	public final double progress;
	public final String id;
	public final String name;
	public final long total;
	public final long done;

	public TransferProgressEvent(final double progress, final String id, final String name,
			final long total, final long done) {
		this.progress = progress;
		this.id = id;
		this.name = name;
		this.total = total;
		this.done = done;
	}
}
