package com.wellaren.explore;

/**
 * The Feeds tab: the stored feeds, and a feed added by its address.
 */
public final class FeedFragment extends AddressListFragment {
	/**
	 * "Feed" is the module type that is stored and listed. A tap on a row does nothing here.
	 */
	public FeedFragment() {
		super("Feed");
	}
}
