package com.wellaren.core;

/**
 * An activity result passed on from MainActivity to the thread screen.
 */
public final class ReplyPostedEvent {
	public final int requestCode;
	public final int resultCode;

	/**
	 * The codes are passed on unchanged, as MainActivity received them.
	 */
	public ReplyPostedEvent(int requestCode, int resultCode) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
	}
}
