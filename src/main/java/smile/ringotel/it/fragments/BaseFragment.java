/*
 * Base class for the main-screen list fragments. It holds the list, a progress view and the
 * floating action-button overlay shared by the calls and sessions tabs. onAttach casts the host to
 * MainActivity and keeps it, and later callbacks use it directly. onResume and onPause track
 * whether the fragment is resumed, reset the overlay and borders, and run firstUpdateOfFragment
 * when the current tab matches the fragment's type. initImages wires the overlay buttons. Every
 * change to the overlay's visibility first asks canSeeUsers on a background scheduler and then
 * applies the result on the main thread.
 */
package smile.ringotel.it.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import smile.MainActivity;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewPublicSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewGroupSessionActivity;

public abstract class BaseFragment extends Fragment {

	private final String TAG = "BaseFragment";

	private MainActivity mainActivity;
	protected RecyclerView recyclerView;
	/**
	 * Set in onResume and cleared in onPause; read through isFrameResumed.
	 */
	private boolean isFrameResumed = false;

	private View progressBar;
	private View mView;
	/**
	 * Holds only the latest subscription from buttonActionsVisibility; each call overwrites it,
	 * and onDetach disposes whatever is held.
	 */
	private Disposable disposable;
	private View llCreateGroupSession;
	private LinearLayoutWithVisibilityControl rlButtonActions;

	public void setProgressBar(View progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public View getView() {
		return mView;
	}

	public void setView(View mView) {
		this.mView = mView;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	/**
	 * No-op hooks that subclasses override as needed.
	 */
	public void updateFragment() {}
	public void searchUpdateWithRequest(String s, boolean isOpenPopup) {}
	public abstract void clearCachedValues();
	public abstract boolean isItemsListEmpty();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.e(TAG, getClass().getSimpleName() + " onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is not a MainActivity; every later use of
		// mainActivity depends on it.
		mainActivity = (MainActivity) context;
		Log.e(TAG, getClass().getSimpleName() + " onAttach");
	}

	@Override
	public void onDetach() {
		// Disposing here stops a pending visibility update from touching views after the fragment
		// has left its activity.
		if(disposable != null) {
			disposable.dispose();
			disposable = null;
		}
		super.onDetach();
	}

	@Override
	public void onResume() {
		Log.e(TAG, getClass().getSimpleName() + ":onResume Fragment is visible");
		isFrameResumed = true;
		// firstUpdateOfFragment runs only while this fragment's tab is current.
		if((this instanceof CallsFragment && getMainActivity().getCurrentTab() == MainActivity.CALLS_TAB) ||
				(this instanceof SessionsFragment && getMainActivity().getCurrentTab() == MainActivity.SESSIONS_TAB))
		    firstUpdateOfFragment();
		mainActivity.setBordersVisibility(View.GONE);
		// Shows the list again after reloadView or refreshView(int) hid it.
		if(recyclerView != null && recyclerView.getVisibility() != View.VISIBLE)
			recyclerView.setVisibility(View.VISIBLE);
		super.onResume();
	}

    @Override
    public void onStart() {
		super.onStart();
		Log.e(TAG, getClass().getSimpleName() + ":onStart Fragment is visible");
	}

	public void firstUpdateOfFragment(){}

	@Override
	public void onPause() {
		super.onPause();
		isFrameResumed = false;
		// Closing the overlay also brings back the main FAB, because setRlButtonActionsVisibility
		// sets the FAB to the opposite state.
		setRlButtonActionsVisibility(View.GONE);
		mainActivity.setBordersVisibility(View.GONE);
		setUpdating(false);
		Log.e(TAG, getClass().getSimpleName() + ":onPause Fragment is not visible");
	}

	public boolean isFrameResumed() {
		// Also returns true when the resumed activity is not MainActivity, so callers treat the
		// fragment as active while another activity is in front.
		return isFrameResumed || (!(Foreground.currentResumedActivity instanceof MainActivity));
	}

	public void setUpdating(boolean isUpdating) {}

    public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public void setRecyclerView(RecyclerView recyclerView, MainActivity context) throws Exception {
		this.recyclerView = recyclerView;
		recyclerView.setHasFixedSize(true);
		recyclerView.setDrawingCacheEnabled(false);
		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// Scrolling in either direction calls hideViews(null) on the activity; the idle state does
		// nothing.
		recyclerView.addOnScrollListener(new HidingScrollListener() {
			@Override
			public void onHide() {
				context.hideViews(null);
			}

			@Override
			public void onShow() {
				context.hideViews(null);
			}

			@Override
			public void onStateIdle() {
			}
		});

		// Without change animations, updated items redraw in place instead of cross-fading. The
		// cast expects the animator to be a SimpleItemAnimator.
		if(recyclerView.getItemAnimator() != null)
			((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
	}

	public void refreshView(){
		if(recyclerView == null)
			return;
		// A small delayed scroll makes the list lay out its items again
		new Handler().postDelayed(() -> recyclerView.smoothScrollBy(0, 5), 200);
	}

	/**
	 * Hides the list, waits 200 ms, scrolls it by sbHeight pixels and then shows it again.
	 */
	public void refreshView(final int sbHeight){
		if(recyclerView == null)
			return;
		recyclerView.setVisibility(View.GONE);
		// Hide the list, scroll it by the given height after a delay and show it again
		new Handler().postDelayed(() -> {
			ClientSingleton.toLog(TAG, "recyclerView.smoothScrollBy");
			recyclerView.smoothScrollBy(0, sbHeight);
			recyclerView.setVisibility(View.VISIBLE);
		}, 200);
	}


	public void reloadView(){
		// Only hides the list; onResume makes it visible again.
		if(recyclerView == null || recyclerView.getVisibility() == View.GONE)
			return;
		recyclerView.setVisibility(View.GONE);
	}

	static private void noOpClick(MainActivity context, View v){
	}

	public void hideMainProgressBar() {
		// Posted to the UI thread so it can be called from worker threads.
		TimerExecutor.getInstance().runOnUiThread(() -> mainActivity.setProgressBarVisible(mainActivity.getCurrentTab(), View.GONE));
	}

	public void setRlButtonActionsVisibility(int visibility){
		// Does nothing before initImages has set the overlay, or when it already has the requested
		// visibility. The main FAB always takes the opposite state.
		if(rlButtonActions != null && rlButtonActions.getVisibility() != visibility)
			TimerExecutor.getInstance().runOnUiThread(() -> {
				buttonActionsVisibility(visibility);
				getMainActivity().setMainFabVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
			});
	}

	private void buttonActionsVisibility(int visibility){
		if(rlButtonActions == null)
			return;

		// canSeeUsers runs on the client scheduler. The result then returns to the main thread,
		// where the create-group row is hidden when users cannot be seen, before the overlay and
		// borders take the new visibility.
		disposable = Observable.just(true)
				.observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
				.doOnError(Throwable::printStackTrace)
				.flatMap(aBoolean -> Observable.just(ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers()))
				.observeOn(AndroidSchedulers.mainThread()).subscribe(isCanSeeUsers -> {
					if(!isCanSeeUsers && llCreateGroupSession.getVisibility() == View.VISIBLE)
						llCreateGroupSession.setVisibility(View.GONE);
					rlButtonActions.setVisibility(visibility);
					getMainActivity().setBordersVisibility(visibility);
				}
				, throwable -> ClientSingleton.toLog(getClass().getSimpleName(), "buttonActionsVisibility " + throwable.getMessage()));
	}

	public void hideRlButtonActions(){
		// Unlike setRlButtonActionsVisibility, this leaves the main FAB untouched and starts on
		// the calling thread.
		if(rlButtonActions != null && rlButtonActions.getVisibility() != View.GONE)
			buttonActionsVisibility(View.GONE);
	}

	private static void createContact(MainActivity context) {
		try {
			// Opens the new-contact editor. If starting it throws, for example because nothing
			// handles the intent, it falls back to picking a contact, and a separate request code
			// tells the two results apart.
			context.startActivityForResult(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), 10011);
		} catch (Exception e) {
			context.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 10009);
		}
	}

	public void initImages(View view){
		// Must run before the visibility methods, which do nothing while rlButtonActions is null.
		rlButtonActions = view.findViewById(R.id.rlButtonActions);
		llCreateGroupSession = view.findViewById(R.id.llCreateGroupSession);
		// Starts the overlay hidden, which also runs the canSeeUsers check once.
		buttonActionsVisibility(View.GONE);
		MainActivity context = getMainActivity();
		// Tapping the overlay background closes it and brings back the main FAB.
		rlButtonActions.setOnClickListener(v -> {
			if(rlButtonActions.getVisibility() == View.VISIBLE) {
				buttonActionsVisibility(View.GONE);
				context.setMainFabVisibility(View.VISIBLE);
			}
		});

		if(this instanceof SessionsFragment) {
			MyImageView ivCreateUserSession = view.findViewById(R.id.ivCreateUserSession);
			MobileApplication.setSvgToView(ivCreateUserSession, ClientSingleton.getClassSingleton().getRawResourceId("ic_chat_white"));
			ivCreateUserSession.setOnClickListener(v -> {
				context.startActivity(new Intent(context, CreateSessionActivity.class));
				if (rlButtonActions.getVisibility() == View.VISIBLE) {
					buttonActionsVisibility(View.GONE);
					context.setMainFabVisibility(View.VISIBLE);
				}
			});

			MyImageView ivCreatePublicSession = view.findViewById(R.id.ivCreatePublicSession);
			// The public-channel button is hidden here.
			ivCreatePublicSession.setVisibility(View.GONE);

			MyImageView ivCreateGroupSession = view.findViewById(R.id.ivCreateGroupSession);
			MobileApplication.setSvgToView(ivCreateGroupSession, ClientSingleton.getClassSingleton().getRawResourceId("ic_add_group_white"));
			ivCreateGroupSession.setOnClickListener(view1 -> {
				context.startActivity(new Intent(context, NewGroupSessionActivity.class));
				if (rlButtonActions.getVisibility() == View.VISIBLE) {
					buttonActionsVisibility(View.GONE);
					context.setMainFabVisibility(View.VISIBLE);
				}
			});
		} else {
			// A local lookup of the same row that the field holds; non-session fragments hide the
			// group-creation row entirely.
			View llCreateGroupSession = view.findViewById(R.id.llCreateGroupSession);
			llCreateGroupSession.setVisibility(View.GONE);
			MyImageView ivCreateContact = view.findViewById(R.id.ivCreateContact);
			MobileApplication.setSvgToView(ivCreateContact, ClientSingleton.getClassSingleton().getRawResourceId("add_user_white"));
			ivCreateContact.setOnClickListener(v ->
					context.showContactPermissionMessage(1, () -> createContact(context)));
		}
		MyImageView ivClose = view.findViewById(R.id.ivClose);
		MobileApplication.setSvgToView(ivClose, ClientSingleton.getClassSingleton().getRawResourceId("ic_fab_close"));
		// The close button follows the same close-and-show-FAB steps as the other overlay actions.
		ivClose.setOnClickListener(v -> {
			if(rlButtonActions.getVisibility() == View.VISIBLE) {
				buttonActionsVisibility(View.GONE);
				context.setMainFabVisibility(View.VISIBLE);
			}
		});
	}

	private void createPublicSessionClick(MainActivity context, View v){
		Intent intent = new Intent(context, NewPublicSessionActivity.class);
		intent.putExtra("isPublicChannel", true);
		context.startActivity(intent);
		if(rlButtonActions.getVisibility() == View.VISIBLE) {
			buttonActionsVisibility(View.GONE);
			context.setMainFabVisibility(View.VISIBLE);
		}
	}

	protected void setLoadingVisibility(RelativeLayout loading, boolean isLoading){
		// A null layout is ignored, and visibility is set only when it actually changes.
		if(loading != null) {
			if(isLoading) {
				if (loading.getVisibility() != View.VISIBLE)
					loading.setVisibility(View.VISIBLE);
			} else if(loading.getVisibility() != View.GONE)
				loading.setVisibility(View.GONE);
		}
	}

	public void setProgressBarVisibility(final int visibility){
		if(progressBar != null)
			TimerExecutor.getInstance().runOnUiThread(() -> {
					progressBar.setVisibility(visibility);
			});
	}

}
