/*
 * Hosts a single topic list for one module and display mode, nested as a child fragment. The
 * module id and mode come from the arguments read in onCreateView. onActivityCreated posts the
 * child transaction and adds the list only when none with its tag exists yet. When the pager marks
 * it as the visible page through setMenuVisibility, it registers itself with MainActivity.
 */
package com.wellaren.forum.thread;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.R;
import com.wellaren.activity.FragmentVisibilityListener;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.Constants.DisplayMode;
import com.wellaren.explore.BaseFragment;

public final class TopicHostFragment extends BaseFragment {

	private ApplicationContext appContext;
	private DisplayMode displayMode;
	private long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
		Bundle args = getArguments();
		// Read here so the runnable posted from onActivityCreated can use them.
		moduleId = args.getLong("ARG_MODULE_ID");
		displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
		return inflator.inflate(R.layout.frag_category, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
        // The runnable runs after the current lifecycle call returns, on the looper of the thread
        // that calls this method. By then the fragment may have been removed, which is why it
        // checks isAdded first.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				
				
				if (isAdded() == false)
					return;

				// The tag check keeps a recreated host from adding a second list when the child is
				// already present.
				if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {					
					TopicListFragment topicFragment = new TopicListFragment();
					Bundle topicArgs = new Bundle();
					topicArgs.putLong("ARG_MODULE_ID", moduleId);
					topicArgs.putSerializable("ARG_DISPLAY_MODE", displayMode);
					topicFragment.setArguments(topicArgs);
					topicFragment.setRetainInstance(true);
					
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.categorycontent, topicFragment, "ForumTopicFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			}
		}, 0);
	}
    
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		
        // FragmentPagerAdapter sets menu visibility to true on the page it shows, so this branch
        // runs when this page becomes current.
        if (visible) {
        	// we call this when this fragment is visible
            if (getActivity() instanceof MainActivity){
            	MainActivity ma = (MainActivity) getActivity();
            	if (ma != null) {
            		ma.setOnVisibleListener(new FragmentVisibilityListener(ma, this));
            	}
            }
        }

    }
    
	
	@Override
	public void onResume() {
		super.onResume();
	}
	

}
