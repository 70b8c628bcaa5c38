package com.wellaren.explore;

import com.wellaren.activity.MainActivity;
import com.wellaren.data.Module;

/**
 * The Forums tab: the stored forums, one added by its address, and a tap opens one.
 */
public final class ForumFragment extends AddressListFragment {
	public ForumFragment() {
		super("Forum");
	}

	/**
	 * The host activity must be a MainActivity. A tap opens the forum by its module id.
	 */
	@Override
	protected void onModuleClick(Module module) {
		((MainActivity) getActivity()).openModule(module.getModuleId());
	}
}
