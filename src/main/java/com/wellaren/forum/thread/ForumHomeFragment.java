/*
 * Shows a forum's home screen as two cards, one for the account and one of quick links, which are
 * built from the cached forum session after a sync step. onCreate takes the application context.
 * onActivityCreated reads the module id from the arguments, fetches the matching session from the
 * forum cache, hides both cards and starts a LoadTask. LoadTask fetches only the forum info and
 * user that the session lacks, then rebuilds both cards from the session state and fades out the
 * progress bar. Each card item's click dispatches on its action string to a forum activity,
 * passing the module id. Signing out clears the stored credentials and runs a ResetTask, and a
 * search menu item sends queries to the search activity.
 */
package com.wellaren.forum.thread;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.explore.BaseFragment;
import com.wellaren.api.forum.ForumSession;
import com.wellaren.task.AsyncLoader;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Its inner card and task classes read the outer fields moduleId, context and session directly, so
 * those must be set before a LoadTask runs or any card is built.
 */
public final class ForumHomeFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	/**
	 * Read from the "ARG_MODULE_ID" argument. It selects the session and is passed to every forum
	 * activity this screen opens.
	 */
	protected long moduleId;
	/**
	 * Set in onCreate, which runs before onCreateView, so the theme check there can use it. It
	 * supplies themeManager, forumCache and forumPreferences.
	 */
	protected ApplicationContext context;
	/**
	 * Assigned in onActivityCreated from the cache for moduleId. The cards, the menu and both
	 * tasks read it.
	 */
	private ForumSession session;
	/**
	 * Assigned in onCreateOptionsMenu. onQueryTextSubmit collapses it after launching a search.
	 */
	protected MenuItem searchItem = null;

	/**
	 * Holds the latest LoadTask. The refresh menu item checks its status so that two loads are not
	 * started at once.
	 */
	private LoadTask loadTask;
	/**
	 * Kept GONE until the first LoadTask finishes, so the screen never shows an empty card.
	 */
	private CardViewNative accountCard;
	private CardViewNative menuCard;
	private SearchView searchView;

	public ForumHomeFragment() {
	}

	/**
	 * Turning on the options menu here makes onCreateOptionsMenu run. The application context is
	 * cached for every later step.
	 */
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		context = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// A theme whose PrimaryBgColor is exactly "DARK" gets the dark layout; any other value
		// gets the light one.
		if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_home_fragment, null);
		} else {
			return inflater.inflate(R.layout.forum_home_fragment_light, null);
		}
	}

	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong returns 0 when "ARG_MODULE_ID" is absent, so the caller must supply that
		// key.
		Bundle b = getArguments();
		moduleId = b.getLong("ARG_MODULE_ID");
		session = context.forumCache.getSession(moduleId);

		// The card views are looked up through the host activity, which holds the fragment's
		// layout by this point in the lifecycle.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.accountCard);
		accountCard.setVisibility(View.GONE);

		menuCard = (CardViewNative) getActivity().findViewById(R.id.menuCard);
		menuCard.setVisibility(View.GONE);

		// Each new LoadTask is kept in loadTask, so later refreshes can tell whether a load is
		// still running.
		loadTask = new LoadTask();
		loadTask.execute();
	}

	/**
	 * Search is shown only when guests may search or the user is signed in, and only when the host
	 * is MainActivity. The outer catch logs any failure, such as Color.parseColor rejecting a bad
	 * ActionBarBgColor, and leaves the menu as it was inflated.
	 */
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_forum_home_fragment, menu);
		try {
			MenuItem refreshPage = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);
			if ((session.isGuestSearchEnabled() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				// This inner try lets the icons below still be set when search setup fails.
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_this_forum));
					SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
					SearchableInfo info = null;
					if (searchManager != null) {
						// The searchable configuration comes from the host activity's component,
						// not from this fragment.
						info = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
				// When ColorUtils picks white as the contrast colour, both icons use the "_dark"
				// drawables; otherwise they use "_light". The refresh icon is only changed in this
				// branch.
				if (ColorUtils.getContrastColor(Color.parseColor(context.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
					refreshPage.setIcon(R.drawable.ic_refresh_dark);
					searchItem.setIcon(R.drawable.ic_search_dark);
				} else {
					refreshPage.setIcon(R.drawable.ic_refresh_light);
					searchItem.setIcon(R.drawable.ic_search_light);
				}
			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Refresh starts a new load only if none has run yet or the last one is FINISHED. Taps during
	 * a load are ignored.
	 */
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			if (loadTask == null || loadTask.status == AsyncLoader.Status.FINISHED) {
				loadTask = new LoadTask();
				loadTask.execute();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 111 reloads at once, whatever the result code is and even while a load is
		// running. Sign-in and sign-up below are started on the host activity with codes 3 and 7
		// instead.
		case 111:
			loadTask = new LoadTask();
			loadTask.execute();

			break;
		default:
			break;
		}
	}

	@Override
	public final boolean onClose() {
		return false;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		Intent i = new Intent(context, ForumSearchActivity.class);
		i.putExtra("ARG_MODULE_ID", moduleId);
		i.putExtra("ARG_SEARCH_QUERY", query);
		context.startActivity(i);

		searchItem.collapseActionView();
		return true;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Runs the remote sign-out for moduleId, then clears the token and user agent held in the
	 * forum cache. On completion it only checks that the fragment is still attached.
	 */
	private final class ResetTask extends AsyncLoader {

		private boolean result;

		@Override
		protected void onPostExecute(Object data) {
			try {
				if (!isAdded()) {
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected Object doInBackground() {
			// The sign-out call runs before the cached credentials are cleared, so the credentials
			// are still there for that call.
			result = context.forumCache.signOut(moduleId);
			context.forumCache.authToken = null;
			context.forumCache.userAgent = null;

			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
		}

	}

	/**
	 * onPreExecute shows the progress bar, doInBackground runs syncData, and onPostExecute
	 * rebuilds both cards and fades the bar out.
	 */
	private final class LoadTask extends AsyncLoader {

		private LoadTask() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			// The fragment may have been detached while the sync ran. Building cards would then
			// call getString and touch views that no longer belong to it.
			if (!isAdded()) {
				return;
			}

			AccountCardList accountCardList = new AccountCardList(context);
			accountCardList.init();
			// The first load attaches the card. Later loads swap in a freshly built card, so
			// refreshes and sign-in changes appear in place.
			if (accountCard.getCard() == null) {
				accountCard.setCard(accountCardList);
			} else {
				accountCard.replaceCard(accountCardList);
			}
			accountCard.setVisibility(View.VISIBLE);

			ExtrasCardList extrasCardList = new ExtrasCardList(context);
			extrasCardList.init();
			if (menuCard.getCard() == null) {
				menuCard.setCard(extrasCardList);
			} else {
				menuCard.replaceCard(extrasCardList);
			}
			menuCard.setVisibility(View.VISIBLE);

			try {
				// The fade animation's listener hides the bar when it ends, so the bar stays
				// visible until the fade is done.
				if (getView() != null) {
					ProgressBar titleProgress = (ProgressBar) getView().findViewById(R.id.itemDetailProgressBar);
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeoutlonger);
					animation.setAnimationListener(new ProgressAnimationListener(titleProgress));
					titleProgress.startAnimation(animation);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground() {
			// onPostExecute builds the cards whatever this returns, so after a failed sync they
			// show whatever the session already holds.
			return syncData();
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Fetches only what the session lacks: forum info first, then the user. If the cache holds
		 * no credentials, the stored token and user agent are loaded into it first. Any exception
		 * is logged and gives false, which also skips the user sync when the forum info fetch
		 * fails.
		 */
		private Boolean syncData() {
			try {

				// sync forum info
				if (session.forumInfo == null) {
					context.forumCache.syncForumInfo(moduleId);
				}

				// sync user data
				if (session.user == null) {
					if (!context.forumCache.hasCredentials()) {
						String authToken = context.forumPreferences.getAuthToken(session);
						String userAgent = context.forumPreferences.getUserAgent(session);

						context.forumCache.setCredentials(authToken, userAgent);

					}
					context.forumCache.syncUser(moduleId);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}

			return true;
		}

		@Override
		protected final void onPreExecute() {
			// getView() may be null here, so the catch only logs the failure and leaves the
			// progress bar unchanged.
			try {
				ProgressBar titleProgress = (ProgressBar) getView().findViewById(R.id.itemDetailProgressBar);
				titleProgress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * The quick-links card. init(), called from LoadTask, builds it through the CardWithList hooks
	 * initCardHeader, initCard and initChildren.
	 */
	public final class ExtrasCardList extends CardWithList {

		private List<ListObject> cards;

		public ExtrasCardList(Context context) {
			super(context);
		}

		protected final CardHeader initCardHeader() {
			ExtrasHeader extrasHeader = new ExtrasHeader(mContext);
			extrasHeader.mTitle = getString(R.string.quick_links);
			return extrasHeader;
		}

		protected final void initCard() {
			setUseProgressBar(false);
		}

		protected final List<ListObject> initChildren() {
			cards = new ArrayList<ListObject>();

			// the member list is offered when the forum allows it for guests or the user is signed in
			if (!(session.forumInfo == null || session.isMemberListDisabled()
					|| (session.forumInfo.guestMemberListFlag == null || !session.forumInfo.guestMemberListFlag.equals("1")) && !session.isSignedIn())) {
				ExtrasItem expandingItem = new ExtrasItem(this);
				expandingItem.title = getString(R.string.members);
				expandingItem.action = "PEOPLE";
				expandingItem.iconRes = R.drawable.ic_people_white_24dp;
				cards.add(expandingItem);
			}

			// Statistics is always added, so this card never has zero rows.
			ExtrasItem expandingItem = new ExtrasItem(this);
			expandingItem.title = getString(R.string.statistics);
			expandingItem.action = "STATISTICS";
			expandingItem.iconRes = R.drawable.ic_trending_up_white_24dp;
			cards.add(expandingItem);

			return cards;
		}

		/**
		 * initCardHeader sets no imageUrl, so for this card the header image view is hidden and
		 * only the title shows.
		 */
		public final class ExtrasHeader extends CardHeader {
			public String imageUrl;

			public ExtrasHeader(Context context) {
				super(context, R.layout.forum_card_header);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view == null)
					return;

				SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.imageUrl);
				if (imageView != null) {
					// An empty or null URL hides the image. Otherwise Fresco loads it, reusing the
					// previous controller and with animation autoplay turned off.
					if (TextUtils.isEmpty(imageUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						try {
							imageView.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
									.setOldController(imageView.getController()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				TextView titleView = (TextView) view.findViewById(R.id.headerTitle);
				if (titleView != null) {
					titleView.setText(this.mTitle);
					if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						titleView.setTextColor(context.getResources().getColor(R.color.theme_text_color));
					} else {
						titleView.setTextColor(context.getResources().getColor(R.color.theme_text_color_light));
					}
				}
			}
		}

		/**
		 * Its constructor installs a click listener that dispatches on action. An action with no
		 * matching branch does nothing.
		 */
		public final class ExtrasItem extends DefaultListObject {
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public ExtrasItem(Card cardList) {
				super(cardList);
				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(ListObject cardItem) {
						ExtrasItem item = (ExtrasItem) cardItem;
						// Every ExtrasItem made in initChildren sets action, which the equals
						// calls here depend on.
						if (item.action.equals("STATISTICS")) {
							Intent i = new Intent(context, ForumStatisticsActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						} else if (item.action.equals("PEOPLE")) {
							Intent i = new Intent(context, ForumPeopleActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						}
					}
				});
			}
		}

		@Override
		public final View setupChildView(ListObject expandingItem, View view) {
			TextView titleView = (TextView) view.findViewById(R.id.listTitle);
			TextView subtitleView = (TextView) view.findViewById(R.id.listSubTitle);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageURL);

			ExtrasItem item = (ExtrasItem) expandingItem;
			titleView.setText(item.title);
			subtitleView.setText(item.subtitle);
			imageView.setImageResource(item.iconRes);
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.extrast_card_inner_content_layout;
			} else {
				return R.layout.extrast_card_inner_content_layout_light;
			}
		}

	}

	/**
	 * Which rows appear depends on sign-in state. Signed out with signUpFlag "1" gives Sign in and
	 * Sign up. Signed in with messages and conversations enabled gives Messages, Conversations,
	 * Profile and Sign out.
	 */
	public final class AccountCardList extends CardWithList {

		private List<ListObject> cards;

		public AccountCardList(Context context) {
			super(context);
		}

		protected final CardHeader initCardHeader() {
			AccountHeader accountHeader = new AccountHeader(mContext);
			// The user name and avatar are used only when signed in with a non-empty name.
			// Otherwise the title is "guest" and imageUrl stays null, so the header falls back to
			// a default image.
			if (session.isSignedIn() && !TextUtils.isEmpty(session.user.userName)) {
				accountHeader.mTitle = session.user.userName;
				accountHeader.imageUrl = session.user.avatarUrl;
			} else {
				accountHeader.mTitle = getString(R.string.guest);
			}
			return accountHeader;
		}

		protected final void initCard() {
			setUseProgressBar(false);
		}

		protected final List<ListObject> initChildren() {
			cards = new ArrayList<ListObject>();

			if (!session.isSignedIn()) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.sign_in);
				accountItem.action = "SIGNIN";
				accountItem.iconRes = R.drawable.ic_perm_identity_white_24dp;
				cards.add(accountItem);
			}

			// Sign up also needs the forum info, because signUpFlag is read from it. If the info
			// has not synced yet, only Sign in is offered.
			if (!session.isSignedIn() && session.forumInfo != null && session.forumInfo.signUpFlag != null
					&& session.forumInfo.signUpFlag.equals("1")) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.sign_up);
				accountItem.action = "SIGNUP";
				accountItem.iconRes = R.drawable.ic_perm_identity_white_24dp;
				cards.add(accountItem);
			}

			if (session.isSignedIn() && session.isMessageEnabled()) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.messages);
				accountItem.action = "MESSAGE";
				accountItem.iconRes = R.drawable.ic_message_white_24dp;
				cards.add(accountItem);
			}

			if (session.isSignedIn() && session.isConversationEnabled()) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.conversations);
				accountItem.action = "CONVERSATION";
				accountItem.iconRes = R.drawable.ic_message_white_24dp;
				cards.add(accountItem);
			}

			if (session.isSignedIn()) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.profile);
				accountItem.action = "PROFILE";
				accountItem.iconRes = R.drawable.ic_person_white_24dp;
				cards.add(accountItem);
			}

			if (session.isSignedIn()) {
				AccountItem accountItem = new AccountItem(this);
				accountItem.title = getString(R.string.sign_out);
				accountItem.action = "SIGNOUT";
				accountItem.iconRes = R.drawable.ic_perm_identity_white_24dp;
				cards.add(accountItem);
			}

			return cards;
		}

		/**
		 * When imageUrl is empty a bundled default avatar is shown: the DARK theme uses
		 * account_image_default and any other theme uses account_image_default_dark. Otherwise the
		 * URL is loaded.
		 */
		public final class AccountHeader extends CardHeader {
			public String imageUrl;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_card_header);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view == null)
					return;

				SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.imageUrl);
				if (imageView != null) {
					try {
						if (TextUtils.isEmpty(imageUrl)) {
							if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.account_image_default).build()).setAutoPlayAnimations(false)
										.setOldController(imageView.getController()).build());
							} else {
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.account_image_default_dark).build()).setAutoPlayAnimations(false)
										.setOldController(imageView.getController()).build());
							}
						} else {
							imageView.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
									.setOldController(imageView.getController()).build());
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}

				TextView titleView = (TextView) view.findViewById(R.id.headerTitle);
				if (titleView != null) {
					titleView.setText(this.mTitle);
					if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						titleView.setTextColor(context.getResources().getColor(R.color.theme_text_color));
					} else {
						titleView.setTextColor(context.getResources().getColor(R.color.theme_text_color_light));
					}
				}
			}
		}

		/**
		 * The click listener set in the constructor maps the action string to a forum activity,
		 * each given the module id.
		 */
		public final class AccountItem extends DefaultListObject {
			public String title;
			public String subtitle;
			public int iconRes;
			public String action;

			public AccountItem(Card cardList) {
				super(cardList);
				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(ListObject cardItem) {
						AccountItem item = (AccountItem) cardItem;
						if (item.action.equals("MESSAGE")) {
							Intent i = new Intent(context, ForumMessageActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						} else if (item.action.equals("CONVERSATION")) {
							Intent i = new Intent(context, ForumConversationActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						} else if (item.action.equals("SETTINGS")) {
							Intent i = new Intent(context, ForumSettingsActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						} else if (item.action.equals("PEOPLE")) {
							Intent i = new Intent(context, ForumPeopleActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							context.startActivity(i);
						} else if (item.action.equals("PROFILE")) {
							// Sign-in state is checked again at click time before the user name
							// and id are read from session.user.
							if (session.isSignedIn()) {
								Intent i = new Intent(context, ForumProfileActivity.class);
								i.putExtra("ARG_MODULE_ID", moduleId);
								i.putExtra("ARG_USER_NAME", session.user.userName);
								i.putExtra("ARG_USER_ID", session.user.userId);
								context.startActivity(i);
							}
						} else if (item.action.equals("SIGNIN")) {
							Intent i = new Intent(context, ForumSignInActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							// Started through the host activity, so its result goes to the
							// activity with request code 3 (7 for sign-up).
							getActivity().startActivityForResult(i, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent i = new Intent(context, ForumSignUpActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(i, 7);
						} else if (item.action.equals("SIGNOUT")) {
							// A confirmation dialog is shown first. Cancel just closes it, and OK
							// performs the sign-out.
							new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_warning))
									.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// A null user makes the next LoadTask call syncUser
											// again. The stored token and user agent are cleared
											// first, so that sync reads no saved credentials.
											session.user = null;
											context.forumPreferences.setAuthToken(session, null);
											context.forumPreferences.setUserAgent(session, null);
											// The remote sign-out and the clearing of the cached
											// token and user agent run in the background. The main
											// activity, when it hosts this fragment, refreshes
											// right away without waiting for them.
											ResetTask resetTask = new ResetTask();
											resetTask.execute();
											if (getActivity() instanceof MainActivity) {
												((MainActivity) getActivity()).refreshAfterSignOut();
											}

										}
									}).setNegativeButton(getString(R.string.cancel), null).show();
						}
					}
				});
			}
		}

		@Override
		public final View setupChildView(ListObject expandingItem, View view) {
			TextView titleView = (TextView) view.findViewById(R.id.listTitle);
			TextView subtitleView = (TextView) view.findViewById(R.id.listSubTitle);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageURL);

			AccountItem item = (AccountItem) expandingItem;
			titleView.setText(item.title);
			subtitleView.setText(item.subtitle);
			imageView.setImageResource(item.iconRes);
			imageView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.extrast_card_inner_content_layout;
			} else {
				return R.layout.extrast_card_inner_content_layout_light;
			}
		}

	}

	/**
	 * Sets the progress bar to GONE when the fade-out ends, so it is removed from layout and not
	 * just left faded.
	 */
	final class ProgressAnimationListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			progressBar.setVisibility(View.GONE);
		}
	}

}
