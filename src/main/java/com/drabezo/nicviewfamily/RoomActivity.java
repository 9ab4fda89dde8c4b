/*
 * Runs the family video room screen. On create it gets the shared family configuration, loading it
 * from disk if needed, then sets up the layout, the local database and the heartbeat and idle
 * timers. continueLoading, which reads that configuration and the relation text, connects or
 * reuses a static OTWrapper session and chat store whose listener puts the remote video view in
 * and out. While no video is showing, a main-thread poller asks the server for its status, and
 * updateStatusUI recolors the header, text and buttons by resource names built from the status
 * value. Fragments for chat, notes, menu, provider and recordings slide over the room, and
 * counters for unread items drive the badges. onDestroy stops the session, threads, handlers and
 * stores.
 */
package com.drabezo.nicviewfamily;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.galtavik.android.chat.ChatLine;
import com.galtavik.android.chat.ChatLineGenerator;
import com.galtavik.android.chat.ChatMessages;
import com.galtavik.android.layouts.ChatFragment;
import com.galtavik.android.otsdkwrapper.signal.SignalInfo;
import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.otsdkwrapper.utils.OTConfig;
import com.galtavik.android.otsdkwrapper.wrapper.OTWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;
import com.galtavik.android.utils.GLBitmapCapturer;
import com.galtavik.android.utils.InitializableFromJSON;
import com.galtavik.android.utils.JSONInputSignalProtocol;
import com.galtavik.android.utils.promises.ThenableCallback;
import com.galtavik.android.utils.rest.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts every fragment's listener, so each fragment reports its close and click events back here,
 * and the matching open or hide method runs the fragment transaction.
 */
public class RoomActivity extends BaseActivity implements
	View.OnClickListener, ChatFragment.OnFragmentInteractionListener, 
	MenuFragment.MenuFragmentInteractionListener, ProviderFragment.ProviderFragmentInteractionListener,
	NotesFragment.NotesFragmentInteractionListener, RecordingsFragment.RecordingsFragmentInteractionListener{
	
	/**
	 * Intent extra key for the relation text; onCreate reads it, initUI shows it, getOTConfig
	 * receives it, and onChatMessage uses it as the sender of outgoing chat lines.
	 */
	public static final String RELATION_MESSAGE = "com.drabezo.nicviewfamily.RELATION_MESSAGE";
	private static final String LOG_TAG = RoomActivity.class.getSimpleName();
	private static final short LOCAL_LOG_LEVEL = GlobalLogLevel.MAX_LOG_LEVEL;
	private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);
	/**
	 * Each fragment tag is also used as its back stack name, and the get*Fragment lookups search
	 * by it, so opening an already added fragment does not add a second copy.
	 */
	private static final String MENU_FRAGMENT_TAG = LOG_TAG + "MenuFragment";
	private static final String PROVIDER_FRAGMENT_TAG = LOG_TAG + "ProviderFragment";
	private static final String NOTES_FRAGMENT_TAG = LOG_TAG + "NotesFragment";
	private static final String RECORDINGS_FRAGMENT_TAG = LOG_TAG + "RecordingsFragment";
	/**
	 * Used both to send chat signals in onChatMessage and to register sChatMessages as the
	 * listener for incoming ones, so the two must stay equal.
	 */
	private static final String CHAT_SIGNAL_TYPE = "chat";
	/**
	 * Static so the session and the chat history outlive a single activity instance;
	 * continueLoading reuses them when non-null, and only onDestroy clears them.
	 */
	private static OTWrapper sMainOTWrapper = null;
	private static ChatMessages sChatMessages = null;
	/**
	 * In seconds; every place that posts the poller multiplies it by 1000, giving 60000 ms.
	 */
	private static final int STATUS_CHECK_INTERVAL = 60;
	/**
	 * Peer id for which no connect or disconnect notice is added to the chat.
	 */
	private static final String BEDSIDE_CONN_STR = "Bedside";
	/**
	 * Lets ChatMessages build NatusChatLine objects from incoming JSON signals instead of plain
	 * chat lines.
	 */
	private static final ChatLineGenerator NATUS_CHAT_GENERATOR = new ChatLineGenerator() {
		@Override
		public ChatLine newInstance(JSONObject jsonObject, boolean isLocal) {
			return new NatusChatLine(jsonObject, isLocal);
		}
	};
	private NotesAdapter mNotesAdapter = null;
	private RecordingsAdapter mRecordingsAdapter = null;
	private TextView mRelation = null;
	private String mRelationText = null;
	private View mStatusBar = null;
	private ImageButton mChatButton = null;
	private ImageButton mLogButton = null;
	private ImageButton mMenuButton = null;
	private NicViewDB mNicViewDB;
	/**
	 * Each entry maps "name" to the drawable name prefix and "elem" to its ImageButton;
	 * updateStatusUI walks this list to pick each button's image for the current status.
	 */
	private List<Map<String, Object>> mButtons = null;
	private ImageView mOfflineLogo = null;
	private View mOfflineContainer = null;
	private View mActionsContainer = null;
	private GridLayout mActionGrid = null;
	/**
	 * True while a remote video view is attached. It stops status polling and makes updateStatusUI
	 * show the action grid.
	 */
	private boolean mShowingVideo = false;
	private ViewGroup mVideoContentGroup;
	/**
	 * Non-null only while an external player started by onRecordingClicked is open. onStop then
	 * skips finish(), and onActivityResult clears it.
	 */
	private Recording mLastRecordingClicked = null;
	private PhotoStore mPhotoStore;
	private final RoomActivity SELF = this;
	/**
	 * Milliseconds the splash screen stays before hideSplashScreen removes it.
	 */
	private final long SPLASH_SCREEN_DURATION = 3000;
	/**
	 * Request code that onActivityResult matches to know the video player returned.
	 */
	private static final int VIEW_VIDEO = 1;
	/**
	 * Zero means not read yet; loadAnimationDuration fills it once.
	 */
	private long mAnimationDuration = 0;
	/**
	 * Status bar color set by the last updateStatusUI, restored when a bottom-sliding fragment
	 * closes.
	 */
	private int mLastStatusBarColor = 0;
	private NatusFamilyServer mNatusServer = null;
	/**
	 * onDestroy sets this to null, and the poller callbacks check for null so that a late network
	 * result does not schedule another poll.
	 */
	private Handler mStatusHandler = new Handler(Looper.getMainLooper()); //Run this on the UI thread. Yes.
	/**
	 * The idle, heartbeat and screen capture handlers run on their own HandlerThreads, created in
	 * onCreate and continueLoading and stopped in onDestroy.
	 */
	private Handler mIdleHandler;
	private HandlerThread mIdleHandlerThread;
	private HandlerThread mHeartbeatThread;
	private Handler mHeartbeatHandler;
	/**
	 * Polls the server status while no remote video is showing. updateStatusUI reposts it after
	 * the given delay, and only while no video is showing; a failed poll is tried again after
	 * STATUS_CHECK_INTERVAL seconds.
	 */
	private final Runnable mStatusChecker = new Runnable() {
		// Reposts only while no video is showing and the handler still exists, so an error after
		// onDestroy ends the polling chain.
		private Callback<Exception> mOnError = new Callback<Exception>() {
			@Override
			public void run(Exception error) {
				LOG.e(LOG_TAG, "StatusPolling Error: ", error);
				if (!mShowingVideo && mStatusHandler != null){
					mStatusHandler.postDelayed(mStatusChecker, STATUS_CHECK_INTERVAL * 1000);
				}
			}
		};
		// Carries state from one successful poll to the next; see the trace at the ONLINE branch
		// below.
		private boolean mHaveSeenOneError = false;
		private Callback<InitializableFromJSON> mOnSuccess = new Callback<InitializableFromJSON> () {
			@Override
			public void run(InitializableFromJSON status) {

				// Default delay before the next poll: 60 × 1000 = 60000 ms.
				int newTime = STATUS_CHECK_INTERVAL * 1000;
				// Covers a result arriving after video started or after onDestroy cleared the
				// handler; nothing is reposted here.
				if (mShowingVideo || mStatusHandler == null){
					LOG.d(LOG_TAG, "StatusPoller: We got video while waiting or we're done, ignoring network result");
				}
				else{
					// A result of any other type is handled as an error, which reposts through
					// mOnError with the full interval.
					if (!(status instanceof RemoteStatus)){
						mOnError.run(new RuntimeException("INVALID_DATA"));
					}
					else {
						RemoteStatus.StatusCode realStatus = ((RemoteStatus) status).getStatusCode();
						boolean notOnline = realStatus != RemoteStatus.StatusCode.ONLINE;
						// Trace: server says ONLINE and the flag is clear, so the stored last
						// status is shown, the flag becomes true, and unless that status is
						// UNKNOWN the next poll comes after 60000 / 4 = 15000 ms. A second ONLINE
						// with the flag set shows UNKNOWN and waits 60000 ms. Any non-online code
						// is shown as reported and clears the flag.
						if (!notOnline){
							if (mHaveSeenOneError){ //Just lost it
								realStatus = RemoteStatus.StatusCode.UNKNOWN;
							}
							else {
								realStatus = sFamilyConfiguration.lastStatus();
							}
						}
						mHaveSeenOneError = !notOnline;
						if (mHaveSeenOneError && realStatus != RemoteStatus.StatusCode.UNKNOWN){
							newTime /= 4; //Make up for loss ASAP
						}
						updateStatusUI(realStatus, newTime);
					}
					// Returning here keeps the flag just set; only the ignored-result branch
					// reaches the reset below.
					return;
				}
				mHaveSeenOneError = false;
			}
		};

		@Override
		public void run(){
			// With video on, no network call is made and nothing is reposted; setRemoteVideoFeed
			// restarts polling when the video ends.
			if (mShowingVideo){
				LOG.d(LOG_TAG, "StatusPoller: Online for all practical purposes currently, aborting");
				mHaveSeenOneError = false;
			}
			else {
				LOG.d(LOG_TAG, "StatusPoller: Checking the configured last status");
				mNatusServer.getStatus(mOnSuccess, mOnError);
			}
		}
	};

	/**
	 * Shared lock for mScreenCapturer. The capture runnable and safelySetCapturer both hold it, so
	 * the capturer cannot be swapped or cleared while a capture is being started.
	 */
	private final String SCREEN_CAPTURER_SYNC = "";
	private GLBitmapCapturer mScreenCapturer; 

	private Handler mScreenCapturerHandler;

	private HandlerThread mScreenCapturerHandlerThread;

	/**
	 * Runs on the screen capturer thread. The captured bitmap is passed to mOnScreenshotReady on
	 * the main looper, because that callback touches the UI.
	 */
	private Runnable mScreenCapturerRunnable = new Runnable(){
		@Override
		public void run(){
			synchronized(SCREEN_CAPTURER_SYNC){
				if (mScreenCapturer != null){
					mScreenCapturer.captureBitmap().then(mOnScreenshotReady, new Handler(Looper.getMainLooper()));
				}
				else{
					LOG.w(LOG_TAG, "ScreenCapturer called with a null object");
				}
			}
		}
	};

	/**
	 * Called from the video feed callback whenever a view arrives or leaves; a null argument makes
	 * later capture requests only log a warning.
	 */
	private synchronized void safelySetCapturer(GLBitmapCapturer newCapturer){
		synchronized(SCREEN_CAPTURER_SYNC){
			mScreenCapturer = newCapturer;
		}
	}

	/**
	 * Passed to a new MainOTWrapperListener in continueLoading, so each activity instance gets its
	 * own UI callbacks from the shared wrapper.
	 */
	private MainOTWrapperListener.WrapperUI mOTUIListener =
		new MainOTWrapperListener.WrapperUI(){
			@Override
			public void setRemoteVideoFeed(String peerId, String streamName, View view){
				// A null view means the call ended, so the flag is cleared before updateStatusUI
				// decides whether to poll.
				mShowingVideo = view != null;
				if (mShowingVideo) { //We hung up if it is null
					// The view can still be attached to another parent, for example an earlier
					// instance's container since the wrapper is static, and addView throws if the
					// child already has a parent.
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null){
						parent.removeView(view);
					}
					mVideoContentGroup.addView(view);
					// The cast assumes that the remote view is a GLSurfaceView; the capturer is
					// only created when snapshots are enabled.
					if (sFamilyConfiguration.isSnapshotsEnabled()){
						safelySetCapturer(new GLBitmapCapturer((GLSurfaceView) view));
					}
					// The delay is unused here because mShowingVideo is true, so updateStatusUI
					// schedules no poll.
					updateStatusUI(RemoteStatus.StatusCode.ONLINE, 0);
				}
				else {
					// With mShowingVideo now false, updateStatusUI posts the poller at once,
					// restarting status polling.
					updateStatusUI(RemoteStatus.StatusCode.PRIVACY, 0);
					safelySetCapturer(null);					
					mVideoContentGroup.removeAllViews();
				}
			}

			@Override
			public void remotePeerConnected(String peerId){
				LOG.d(LOG_TAG, "remotePeerConnected: ", peerId);
				if (!BEDSIDE_CONN_STR.equals(peerId)){
					sChatMessages.addMessage(new NatusChatLine(peerId, getString(R.string.chat_connection_message)));
				}
			}

			@Override
			public void remotePeerDisconnected(String peerId){
				LOG.d(LOG_TAG, "remotePeerDisconnected: ", peerId);
				if (!BEDSIDE_CONN_STR.equals(peerId)){
					sChatMessages.addMessage(new NatusChatLine(peerId, getString(R.string.chat_disconnection_message)));
				}
			}

			@Override
			public void disconnectedFromSession(){
			}

			@Override
			public void onSessionError(String message){
				// Every session error ends the room: the modal's only button finishes the
				// activity.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						SELF.finish();
					}
				};
				showModal(R.string.error_session_title, R.string.error_session_description,
					R.string.error_session_button, dialogClickListener);
			}
	};

	/**
	 * Looks up resources by name from the status value v: v_header_color for the bar,
	 * v_relation_color for the text and name_v drawables for each button. Any missing one (id 0)
	 * falls back to its scheduledoffline version. It also shows or hides the video and offline
	 * views, and while no video is showing it posts the next poll after timeUntilNextCheck_ms.
	 */
	private void updateStatusUI(RemoteStatus.StatusCode newStatus, int timeUntilNextCheck_ms){
		// Stored so that getCurrentStatus and the poller's ONLINE branch can read it back later.
		sFamilyConfiguration.setLastStatus(newStatus);
		String statusCode = newStatus.getValue();
		LOG.d(LOG_TAG, "Current status: ", statusCode, ": ", mShowingVideo, ". Checking after: ", timeUntilNextCheck_ms);
		//TODO: Check if on call to update animation 
		String packageName = getPackageName();
		int colorId = getColorId(statusCode + "_header_color", packageName);
		colorId = (colorId != 0) ? colorId : R.color.scheduledoffline_header_color;
		mLastStatusBarColor = getMyColor(colorId);
		setMyStatusBarColor(mLastStatusBarColor);
		mStatusBar.setBackground(getMyDrawable(colorId));
		colorId = getColorId(statusCode + "_relation_color", packageName);
		colorId = (colorId != 0) ? colorId : R.color.scheduledoffline_relation_color;
		mRelation.setTextColor(getMyColor(colorId));
		for (Map<String, Object> button : mButtons){
			ImageButton buttonView = (ImageButton)button.get("elem");
			// colorId is reused here to hold a drawable id, for example "chat_" plus the status
			// value, falling back to "chat_scheduledoffline".
			colorId = getDrawableId(button.get("name") + "_" + statusCode, packageName);
			colorId = (colorId != 0) ? colorId : getDrawableId(button.get("name") + "_" + "scheduledoffline", packageName);
			buttonView.setImageDrawable(getMyDrawable(colorId));
		}
		// Any status other than ONLINE hides the video area and shows the offline logo only if the
		// configuration has one.
		if (newStatus != RemoteStatus.StatusCode.ONLINE){
			mVideoContentGroup.setVisibility(View.GONE);
			setOfflineLogo();
		}
		else{
			mOfflineContainer.setVisibility(View.GONE);
			mVideoContentGroup.setVisibility(View.VISIBLE);
		}
		if (mShowingVideo){
			findViewById(R.id.actionGrid).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.actionGrid).setVisibility(View.GONE);
			// Each call without video posts one more poll, so every caller here, initUI included,
			// starts a check after the given delay.
			mStatusHandler.postDelayed(mStatusChecker, timeUntilNextCheck_ms);
		}

	}

	private RemoteStatus.StatusCode getCurrentStatus(){
		// Gives UNKNOWN when no configuration is loaded yet.
		return sFamilyConfiguration == null ? RemoteStatus.StatusCode.UNKNOWN : sFamilyConfiguration.lastStatus();
	}

	private void setOfflineLogo(){
		Bitmap b = sFamilyConfiguration.getOfflineLogo();
		if (b != null){
			mOfflineLogo.setImageBitmap(b);
			mOfflineContainer.setVisibility(View.VISIBLE);
		}
		else {
			mOfflineContainer.setVisibility(View.GONE);
		}
	}

	//Cached from the first child of the slide-in animator
	private void loadAnimationDuration(){
		// The cast and get(0) assume that the pull_in_from_bottom animator is a set with at least
		// one child animation.
		if (mAnimationDuration == 0){
			AnimatorSet pullIn = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.pull_in_from_bottom);
			mAnimationDuration = ((Animator)pullIn.getChildAnimations().get(0)).getDuration();
		}
	}

	//Wait for the slide-in animation before changing the status bar color
	private void setStatusBarColorForFragment(){
		loadAnimationDuration();
		Runnable colorRunnable = new Runnable(){
			@Override
			public void run(){
				setMyStatusBarColor(getMyColor(R.color.default_header_color));
			}
		};
		// A Handler built without a looper uses the calling thread's looper, so this must be
		// called on the UI thread.
		new Handler().postDelayed(colorRunnable, mAnimationDuration);
	}

	/**
	 * Needs setContentView and a non-null sFamilyConfiguration first. Optional features (chat,
	 * notes, recordings, snapshots, donate, survey) get listeners and become visible only when the
	 * configuration enables them.
	 */
	private void initUI(String relationText, Bundle savedInstance){
		mVideoContentGroup = (ViewGroup)findViewById(R.id.video_content);
		mVideoContentGroup.setOnClickListener(this);
		View hungup = findViewById(R.id.hungup);
		hungup.setOnClickListener(this);
		if (sFamilyConfiguration.isSnapshotsEnabled()){
			View screenshot = findViewById(R.id.screenshotActionIcon);
			screenshot.setOnClickListener(this);
			findViewById(R.id.screenshotActionItem).setVisibility(View.VISIBLE);
		}
		Bitmap provider = sFamilyConfiguration.getHospitalLogo();
		ImageView providerView = (ImageView)findViewById(R.id.hospitalLogo2);
		providerView.setImageBitmap(provider);
		providerView = (ImageView)findViewById(R.id.hospitalLogo);
		providerView.setImageBitmap(provider);
		mActionsContainer = findViewById(R.id.actions_container);
		mActionsContainer.setOnClickListener(this);
		mRelation = (TextView)findViewById(R.id.relation);
		mRelation.setText(relationText);
		mStatusBar = findViewById(R.id.statusbar);
		mChatButton = (ImageButton)findViewById(R.id.openChat);
		// Badge views are found in all cases, but the counter setters return early when the
		// feature is disabled, so the badges then stay as laid out.
		mUnreadMessages = (TextView)findViewById(R.id.unread_messages);
		mUnreadMessages2 = (TextView)findViewById(R.id.unread_messages_2);
		if (sFamilyConfiguration.isChatEnabled()){
			mChatButton.setOnClickListener(this);
			mChatButton.setVisibility(View.VISIBLE);
			findViewById(R.id.chatActionItem).setVisibility(View.VISIBLE);
			View item = findViewById(R.id.chatActionIcon);
			item.setOnClickListener(this);
		}
		mLogButton = (ImageButton)findViewById(R.id.openLog);
		mUnreadNotes = (TextView)findViewById(R.id.unread_notes);
		mUnreadNotes2 = (TextView)findViewById(R.id.unread_notes_2);
		if (sFamilyConfiguration.isNotesEnabled()){
			// The adapter reports new notes through mNotesListener, which adds them to the unread
			// badge.
			mNotesAdapter = new NotesAdapter(this, mNicViewDB, mNotesListener);
			mLogButton.setOnClickListener(this);
			mLogButton.setVisibility(View.VISIBLE);
			findViewById(R.id.logActionItem).setVisibility(View.VISIBLE);
			View item = findViewById(R.id.logActionIcon);
			item.setOnClickListener(this);
		}
		mNotWatchedRecordings = (TextView)findViewById(R.id.not_watched_recordings);
		if (sFamilyConfiguration.isRecordingsEnabled()){
			mRecordingsAdapter = new RecordingsAdapter(this, mNicViewDB, mRecordingsListener);
			findViewById(R.id.recordingsActionItem).setVisibility(View.VISIBLE);
			View item = findViewById(R.id.recordingsActionIcon);
			item.setOnClickListener(this);
		}

		if (sFamilyConfiguration.getDonateURL() != null){
			findViewById(R.id.donateActionItem).setVisibility(View.VISIBLE);
			View item = findViewById(R.id.donateActionIcon);
			item.setOnClickListener(this);
		}
		if (sFamilyConfiguration.getSurveyURL() != null){
			findViewById(R.id.surveyActionItem).setVisibility(View.VISIBLE);
			View item = findViewById(R.id.surveyActionIcon);
			item.setOnClickListener(this);
		}

		mActionGrid = (GridLayout) findViewById(R.id.actionGrid);

		mMenuButton = (ImageButton)findViewById(R.id.openMenu);
		mMenuButton.setOnClickListener(this);

		//Template must be in order, changes will not get propagated since getDrawable
		//doesn't give us id values
		mButtons = new ArrayList<Map<String, Object>>(){{
			// The "name" values are drawable prefixes that updateStatusUI joins with the status
			// value.
			add(new HashMap<String, Object>(){{put("name", "chat"); put("elem", mChatButton);}});
			add(new HashMap<String, Object>(){{put("name", "log"); put("elem", mLogButton);}});
			add(new HashMap<String, Object>(){{put("name", "menu"); put("elem", mMenuButton);}});
		}};

		mOfflineLogo = (ImageView)findViewById(R.id.offlineLogo);
		mOfflineContainer = findViewById(R.id.offline_container);
		mOfflineContainer.setOnClickListener(this);

		// Restores the counters saved in onSaveInstanceState; the setters skip the update while
		// the matching fragment is visible.
		if (savedInstance != null){
			setUnreadMessages(savedInstance.getInt("unread_messages"));
			setUnreadNotes(savedInstance.getInt("unread_notes"));
			setNotWatchedRecordings(savedInstance.getInt("not_watched_recordings"));
		}
		// The first paint uses the last stored status, and its delay of 0 makes the first poll run
		// at once when there is no video.
		updateStatusUI(getCurrentStatus(), 0);
	}

	@Override
	public void onBackPressed(){
		// Open fragments are popped one by one before Back leaves the room.
		if (getFragmentManager().getBackStackEntryCount() == 0){
			super.onBackPressed();
		}
		else{
			getFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LOG.d(LOG_TAG, "onPause");
		if (sMainOTWrapper != null){
			sMainOTWrapper.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.d(LOG_TAG, "onResume");
		if (sMainOTWrapper != null){
			sMainOTWrapper.resume(true);
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		LOG.d(LOG_TAG, "onStop");
		// Finish if not in the process of going to the video player. In that case
		// we have no control when it will be killed
		if (mLastRecordingClicked == null){
			// Leaving the room in any other way finishes it, so onDestroy disconnects the shared
			// session.
			finish();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		LOG.d(LOG_TAG, "onDestroy");
		if (sMainOTWrapper != null){
			// The static session and chat store are cleared only here, so the next instance builds
			// them again in continueLoading.
			sMainOTWrapper.removeBasicListener(null);
			sMainOTWrapper.disconnect();
			sMainOTWrapper = null;
			sChatMessages = null;
		}
		if (mNicViewDB != null){
			mNicViewDB.close();
		}
		if (mStatusHandler != null){
			// Removing the pending poll and then setting the handler to null also stops any
			// network callback still in flight from posting again.
			mStatusHandler.removeCallbacks(mStatusChecker);
			mStatusHandler = null;
		}
		if (mHeartbeatHandler != null){
			mHeartbeatHandler.removeCallbacks(mHeartbeatRunnable);
		}
		if (mHeartbeatThread != null){
			mHeartbeatThread.quit();
		}
		if (mIdleHandler != null){
			mIdleHandler.removeCallbacks(mIdleRunnable);
		}
		if (mIdleHandlerThread != null){
			mIdleHandlerThread.quit();
		}
		if (mScreenCapturerHandlerThread != null){
			// quitSafely lets a capture that is already due finish, unlike quit on the other
			// threads, which drops pending messages.
			mScreenCapturerHandlerThread.quitSafely();
		}
		if (mPhotoStore != null){
			mPhotoStore.close();
		}
	}

	private int unreadNotes = 0;
	private int notWatchedRecordings = 0;
	private TextView mUnreadNotes = null;
	private TextView mUnreadNotes2 = null;
	private TextView mNotWatchedRecordings = null;
	/**
	 * With replace false, the count is ignored while the notes fragment is visible; replace true
	 * always writes it. The UI update goes through runOnUiThread and reads the field when it runs,
	 * so the newest value wins.
	 */
	private void setUnreadNotes(int num, boolean replace){
		if (!sFamilyConfiguration.isNotesEnabled()){
			return;
		}
		if (replace || !isNotesShown()){
			unreadNotes = num;
			runOnUiThread(new Runnable() {
				public void run(){
					String unread = unreadNotes + "";
					mUnreadNotes.setText(unread);
					mUnreadNotes2.setText(unread);
					// A count of 0 hides both badges instead of showing "0".
					int visibility = (unreadNotes == 0) ? View.GONE : View.VISIBLE;
					mUnreadNotes.setVisibility(visibility);
					mUnreadNotes2.setVisibility(visibility);
				}
			});
		}
	}

	private void setUnreadNotes(int num){
		setUnreadNotes(num, false);
	}

	private void resetUnreadNotes(){
		setUnreadNotes(0, true);
	}

	/**
	 * Same rules as setUnreadNotes, but with one badge and the recordings fragment.
	 */
	private void setNotWatchedRecordings(int num, boolean replace){
		if (!sFamilyConfiguration.isRecordingsEnabled()){
			return;
		}
		if (replace || !isRecordingsShown()){
			notWatchedRecordings = num;
			runOnUiThread(new Runnable() {
				public void run(){
					mNotWatchedRecordings.setText(notWatchedRecordings + "");
					mNotWatchedRecordings.setVisibility((notWatchedRecordings == 0) ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	private void setNotWatchedRecordings(int num){
		setNotWatchedRecordings(num, false);
	}

	private void resetNotWatchedRecordings(){
		setNotWatchedRecordings(0, true);
	}

	/**
	 * Adds each batch to the current count: 2 unread plus 3 received shows 5.
	 */
	private NicViewAdapter.RecordsListener mNotesListener = new NicViewAdapter.RecordsListener(){
		@Override
		public void onRecordsReceived(int numRecords){
			LOG.d(LOG_TAG, "onNotesReceived: set unread notes");
			setUnreadNotes(unreadNotes + numRecords);
		}
	};


	private NicViewAdapter.RecordsListener mRecordingsListener = new NicViewAdapter.RecordsListener(){
		@Override
		public void onRecordsReceived(int numRecords){
			LOG.d(LOG_TAG, "onRecordingsReceived: set not watched recordings");
			setNotWatchedRecordings(notWatchedRecordings + numRecords);
		}
	};

	private int unreadMessages = 0;
	private TextView mUnreadMessages = null;
	private TextView mUnreadMessages2 = null;
	/**
	 * Same rules as the notes counter, applied to chat with two badges and the chat fragment.
	 */
	private void setUnreadMessages(int num, boolean replace){
		if (!sFamilyConfiguration.isChatEnabled()){
			return;
		}
		if (replace || !isChatShown()){
			unreadMessages = num;
			runOnUiThread(new Runnable() {
				public void run(){
					String unread = unreadMessages + "";
					mUnreadMessages.setText(unread);
					mUnreadMessages2.setText(unread);
					int visibility = (unreadMessages == 0) ? View.GONE : View.VISIBLE;
					mUnreadMessages.setVisibility(visibility);
					mUnreadMessages2.setVisibility(visibility);
				}
			});
		}
	}

	private void setUnreadMessages(int num){
		setUnreadMessages(num, false);
	}

	private void resetUnreadMessages(){
		setUnreadMessages(0, true);
	}

	/**
	 * Each received chat line adds exactly one to the unread count, unless chat is showing.
	 */
	private ChatMessages.MessageListener mChatListener = new ChatMessages.MessageListener(){
		@Override
		public void onMessageReceived(ChatLine newMessage){
			LOG.d(LOG_TAG, "onMessageReceived: set unread messages");
			setUnreadMessages(unreadMessages + 1);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		LOG.d(LOG_TAG, "onSaveInstanceState");
		// Save everything
		outState.putInt("unread_messages", unreadMessages);
		outState.putInt("unread_notes", unreadNotes);
		outState.putInt("not_watched_recordings", notWatchedRecordings);
	}

	@Override 
	public void onChatFragmentClosePressed(ChatFragment f){
		LOG.d(LOG_TAG, "onChatFragmentClosePressed: Closing chat");
		closeChat();
	}

	/**
	 * Builds a chat line with the relation text as sender and sends its string form as a chat
	 * signal from this connection's id; sMainOTWrapper is used without a null check.
	 */
	@Override
	public void onChatMessage(ChatFragment f, String message){
		LOG.d(LOG_TAG, "OnChatMessage: New message written: ", message, " by ", mRelationText);
		String chatLine = (new NatusChatLine(mRelationText, message)).toString();
		sMainOTWrapper.sendSignal(new SignalInfo<>(sMainOTWrapper.getOwnConnId(), null, CHAT_SIGNAL_TYPE, chatLine));
	}

	@Override
	public void hideChatSoftKeyboard(ChatFragment fragment, View chat){
		LOG.d(LOG_TAG, "hideChatSoftKeyboard");
		super.hideSoftKeyboard();
	}

	/**
	 * Does nothing when the count is already right. Otherwise each child gets new cell-sized
	 * layout params without row or column specs, so GridLayout places them again under the new
	 * column count.
	 */
	private void changeColumnCount(int numColumns){
		if (mActionGrid.getColumnCount() != numColumns){
			int width = (int)getResources().getDimension(R.dimen.action_icon_cell_width);
			int height = (int)getResources().getDimension(R.dimen.action_icon_cell_height);
			final int NUM_ITEMS = mActionGrid.getChildCount();
			for (int i = 0; i < NUM_ITEMS; ++i){
				View child = mActionGrid.getChildAt(i);
				child.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams(width, height)));
			}
			mActionGrid.setColumnCount(numColumns);
		}
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// The column count comes from a resource, so it can differ by orientation or screen size.
		changeColumnCount(getResources().getInteger(R.integer.action_icon_num_columns));
	}


	/**
	 * Runs on the heartbeat thread and posts itself again after each configured interval. It stops
	 * when the configuration has been cleared, as onLogout does, or when onDestroy removes it.
	 */
	private Runnable mHeartbeatRunnable = new Runnable(){
		@Override
		public void run(){
			// Read once: onLogout may clear the shared configuration on the UI thread meanwhile.
			FamilyConfiguration configuration = sFamilyConfiguration;
			if (configuration != null){
				//One time error, ignore
				mNatusServer.getHeartbeat(new Callback<Exception>(){
					@Override
					public void run(Exception error){
						LOG.e(LOG_TAG, "getHeartbeat error: ", error);
					}
				});
				mHeartbeatHandler.postDelayed(this, configuration.getHeartBeatInterval());
			}
		}
	};


	/**
	 * Restarts the full idle timeout and clears the warning flag; mIdleHandler is null when the
	 * idle timeout is not positive, so there is no countdown then.
	 */
	private void resetIdleCountdown(){
		sTimeExceeded = false;
		if (mIdleHandler != null){
			mIdleHandler.removeCallbacks(mIdleRunnable);
			mIdleHandler.postDelayed(mIdleRunnable, sFamilyConfiguration.getIdleTimeout());
		}
	}

	@Override
	public void onUserInteraction(){
		resetIdleCountdown();
	}

	private AlertDialog mIdleDialog = null;
	/**
	 * Works in two stages. The first run sets sTimeExceeded, shows the idle dialog and posts
	 * itself again. Example: with an idle timeout of 60000 ms and an answer time of 10000 ms, and
	 * no input, the room closes after 70000 ms. Any input or the dialog button resets the
	 * countdown.
	 */
	private Runnable mIdleRunnable = new Runnable(){
		@Override
		public void run(){
			if (sTimeExceeded){
				if (mIdleDialog != null){
					mIdleDialog.dismiss();
				}
				SELF.finish();
			}
			else{
				sTimeExceeded = true;
				mIdleHandler.postDelayed(mIdleRunnable, sFamilyConfiguration.getIdleTimeoutAnswer());
				mIdleDialog = showModal(R.string.idle_title, R.string.idle_description, R.string.idle_button, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						SELF.resetIdleCountdown();
					}
				});
			}
		}
	};

	/**
	 * Hides the splash screen after SPLASH_SCREEN_DURATION (3000 ms), on the calling thread's
	 * looper.
	 */
	private void hideSplashScreen(){
		final View splashScreen = findViewById(R.id.splash_screen);
		Runnable hidingRunnable = new Runnable(){
			@Override
			public void run(){
				setVisibility(splashScreen, View.GONE);
			}
		};
		new Handler().postDelayed(hidingRunnable, SPLASH_SCREEN_DURATION);
	}

	@Override
	protected void onNetworkStatusChange(boolean networkStatus){
		// Only loss of network acts; its modal's button closes the room, and regaining network
		// does nothing here.
		if (!networkStatus){
			showModal(R.string.network_error_title, R.string.network_error_description, 
				R.string.network_error_button, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						SELF.finish();
					}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Runs at once when a configuration is already in memory; otherwise it runs after loading
		// from disk on the main looper.
		Callback<FamilyConfiguration> onSuccess = new Callback<FamilyConfiguration>(){
			@Override
			public void run(FamilyConfiguration config){
				// Null when nothing could be loaded from disk: without a configuration the Room closes.
				if (config == null){
					finish();
					return;
				}
				sFamilyConfiguration = config;
				mNatusServer = NatusFamilyServer.getInstance(SELF, mAppConfiguration.getRegionURL());
				//Setup all the handlers to correctly clean up on exit
				mHeartbeatThread = new HandlerThread("HEART_BEAT");
				mHeartbeatThread.start();
				mHeartbeatHandler = new Handler(mHeartbeatThread.getLooper());
				// The first heartbeat is sent only after one full interval, not at once.
				mHeartbeatHandler.postDelayed(mHeartbeatRunnable, sFamilyConfiguration.getHeartBeatInterval());
				sTimeExceeded = false;
				// The idle thread is created only for a positive timeout, which resetIdleCountdown
				// relies on through its null check.
				if (sFamilyConfiguration.getIdleTimeout() > 0){
					mIdleHandlerThread = new HandlerThread("IDLE_COUNTDOWN");
					mIdleHandlerThread.start();
					mIdleHandler = new Handler(mIdleHandlerThread.getLooper());
					mIdleHandler.postDelayed(mIdleRunnable, sFamilyConfiguration.getIdleTimeout());
				}
				//Ready to go
				setContentView(R.layout.activity_room);
				mRelationText = getIntent().getStringExtra(RELATION_MESSAGE);
				LOG.d(LOG_TAG, "The relation with the baby is ", mRelationText);
				// Must exist before initUI, which passes it to the notes and recordings adapters.
				mNicViewDB = new NicViewDB(SELF, sFamilyConfiguration, mNatusServer);
				initUI(mRelationText, savedInstanceState);
				hideSplashScreen();
				checkPermissions();
			}
		};
		if (sFamilyConfiguration == null){
			LOG.w(LOG_TAG, "onCreate: got a null family configuration, trying to recreate");
			FamilyConfiguration.loadFromDisk(this, new Handler(Looper.getMainLooper()), onSuccess);

		}
		else{
			onSuccess.run(sFamilyConfiguration);
		}
	}

	/**
	 * Creates and connects the shared wrapper once; on later instances it removes the old listener
	 * before adding one bound to this activity, so callbacks reach the current UI. The chat store
	 * is likewise created and registered once, then only pointed at the new activity.
	 */
	@Override
	protected void continueLoading(){
		//Determine if we have to setup or clean up the environment
		if (sMainOTWrapper == null){
			OTConfig otc = sFamilyConfiguration.getOTConfig(mRelationText);
			sMainOTWrapper = new OTWrapper(getApplicationContext(), otc);
			sMainOTWrapper.setInputSignalProtocol(new JSONInputSignalProtocol());
			sMainOTWrapper.connect();
		}
		else{
			sMainOTWrapper.removeBasicListener(null);
		}
		sMainOTWrapper.addBasicListener(new MainOTWrapperListener(mOTUIListener));

		if (sChatMessages == null){
			sChatMessages = new ChatMessages(this, mChatListener, null, NATUS_CHAT_GENERATOR);
			sMainOTWrapper.addSignalListener(CHAT_SIGNAL_TYPE, sChatMessages);
		}
		else{
			sChatMessages.setActivity(this);
		}

		// The capture thread and photo store exist only with snapshots enabled, matching the
		// screenshot icon that initUI wires.
		if (sFamilyConfiguration.isSnapshotsEnabled()){
			mScreenCapturerHandlerThread = new HandlerThread("Screen Capturer");
			mScreenCapturerHandlerThread.start();
			mScreenCapturerHandler = new Handler(mScreenCapturerHandlerThread.getLooper());
			mPhotoStore = new PhotoStore(SELF, getString(R.string.screen_capture_dir_name));
		}
	}


	/**
	 * Hides the video area for the fragment animation and shows it again after twice the animation
	 * time, e.g. 600 ms for a 300 ms animation, but only if a video view is still attached.
	 */
	private void hideVideoHack(){
		loadAnimationDuration();
		mVideoContentGroup.setVisibility(
			View.INVISIBLE); //GlSurface view SUCKS, it won't stop acting funny during the animation
		Runnable showingRunnable = new Runnable(){
			@Override
			public void run(){
				if (mVideoContentGroup.getChildAt(0) != null){
					mVideoContentGroup.setVisibility(View.VISIBLE);
				}
			}
		};
		new Handler().postDelayed(showingRunnable, 2 * mAnimationDuration);
	}

	/**
	 * Uses the same in animator for enter and pop enter and the same out animator for exit and pop
	 * exit, so back navigation plays the same slide.
	 */
	private FragmentTransaction getSlideFromBottomTransaction(){
		hideVideoHack();
		return getFragmentManager().beginTransaction().setCustomAnimations(
			R.animator.pull_in_from_bottom, 
			R.animator.pull_out_to_bottom, 
			R.animator.pull_in_from_bottom, 
			R.animator.pull_out_to_bottom);
	}

	private FragmentTransaction getSlideFromRightTransaction(){
		hideVideoHack();
		return getFragmentManager().beginTransaction().setCustomAnimations(
			R.animator.pull_in_from_right, 
			R.animator.pull_out_to_right, 
			R.animator.pull_in_from_right, 
			R.animator.pull_out_to_right);
	}

	private void openChat(){
		LOG.d(LOG_TAG, "Opening Chat View");
		// When the returned fragment is already added, nothing more happens, so the unread count
		// and the bar color stay as they are.
		ChatFragment chatFragment = ChatFragment.getChatFragment(this, true, getString(R.string.chat_window_title), sChatMessages);
		if (chatFragment.isAdded()){
			LOG.d(LOG_TAG, "openChat: Already added!");
			return; 
		}
		LOG.d(LOG_TAG, "openChat: Adding fragment!");
		getSlideFromBottomTransaction().add(
			R.id.activity_room, chatFragment, "CF: CHAT_FRAGMENT :CF").addToBackStack("CF: CHAT_FRAGMENT :CF").commit();
		// Opening the chat clears the unread badge for good, unlike the non-replacing setter.
		resetUnreadMessages();
		setStatusBarColorForFragment();
	}

	/**
	 * Removes the fragment directly instead of popping the back stack, then restores the bar color
	 * saved by updateStatusUI.
	 */
	private void closeChat(){
		LOG.d(LOG_TAG, "closeChat");
		hideSoftKeyboard();
		ChatFragment frag = ChatFragment.getChatFragment(this, false, null, null);
		if (frag != null && frag.getView() != null){
			getSlideFromBottomTransaction().remove(frag).commit();
			setMyStatusBarColor(mLastStatusBarColor);
		}
	}

	private boolean isChatShown(){
		ChatFragment frag = ChatFragment.getChatFragment(this, false, null, null);
		return frag != null && frag.isVisible();
	}

	/**
	 * Even if the log is already added, the unread notes are still cleared and the bar color set.
	 */
	private void openLog(){
		LOG.d(LOG_TAG, "Opening Message log View");
		NotesFragment notesFrag = getNotesFragment(true);
		if (!notesFrag.isAdded()){
			getSlideFromBottomTransaction().add(
				R.id.notes_container, notesFrag, NOTES_FRAGMENT_TAG).addToBackStack(NOTES_FRAGMENT_TAG).commit();
		}
		resetUnreadNotes();
		setStatusBarColorForFragment();
	}

	private boolean isNotesShown(){
		NotesFragment frag = getNotesFragment(false);
		return frag != null && frag.isVisible();
	}

	private boolean isRecordingsShown(){
		RecordingsFragment frag = getRecordingsFragment(false);
		return frag != null && frag.isVisible();
	}

	private void openMenu(){
		LOG.d(LOG_TAG, "Opening Menu View");
		MenuFragment menuFrag = getMenuFragment(true);
		// Fresh configuration data is passed on every open, even to an instance that is already
		// added.
		menuFrag.setData(sFamilyConfiguration);
		if (!menuFrag.isAdded()){
			getSlideFromBottomTransaction().add(
				R.id.menu_container, menuFrag, MENU_FRAGMENT_TAG).addToBackStack(MENU_FRAGMENT_TAG).commit();
		}
		setStatusBarColorForFragment();
	}

	/**
	 * Slides in from the right and, unlike the bottom fragments, leaves the status bar color as it
	 * is.
	 */
	private void openProvider(){
		LOG.d(LOG_TAG, "Opening Provider View");
		ProviderFragment providerFrag = getProviderFragment(true);
		providerFrag.setData(sFamilyConfiguration);
		if (!providerFrag.isAdded()){
			getSlideFromRightTransaction().add(
				R.id.provider_container, providerFrag, PROVIDER_FRAGMENT_TAG).addToBackStack(PROVIDER_FRAGMENT_TAG).commit();
		}
	}


	private void openRecordings(){
		LOG.d(LOG_TAG, "Opening Recordings View");
		RecordingsFragment recordingsFrag = getRecordingsFragment(true);
		if (!recordingsFrag.isAdded()){
			getSlideFromRightTransaction().add(
				R.id.recordings_container, recordingsFrag, RECORDINGS_FRAGMENT_TAG).addToBackStack(RECORDINGS_FRAGMENT_TAG).commit();
		}
		// Counts are reset even when the fragment was already open.
		resetNotWatchedRecordings();
	}

	private void hideLog(){
		NotesFragment notesFrag = getNotesFragment(false);
		if (notesFrag != null && notesFrag.getView() != null){
			getSlideFromBottomTransaction().remove(notesFrag).commit();
			setMyStatusBarColor(mLastStatusBarColor);
		}
	}    


	private void hideMenu(){
		MenuFragment menuFrag = getMenuFragment(false);
		if (menuFrag != null && menuFrag.getView() != null){
			getSlideFromBottomTransaction().remove(menuFrag).commit();
			setMyStatusBarColor(mLastStatusBarColor);
		}
	}    

	private void hideProvider(){
		ProviderFragment providerFrag = getProviderFragment(false);
		if (providerFrag != null && providerFrag.getView() != null){
			getSlideFromRightTransaction().remove(providerFrag).commit();
		}
	} 


	private void showActionsMenu(){
		setVisibility(mActionsContainer, View.VISIBLE);
	}


	private void hideActionsMenu(){
		setVisibility(mActionsContainer, View.GONE);
	}

	/**
	 * Runs on the main looper; mPhotoStore is non-null here because captures only start when
	 * snapshots are enabled, the same case in which continueLoading creates it.
	 */
	private ThenableCallback<Void, Bitmap> mOnScreenshotReady = 
		new ThenableCallback<Void, Bitmap>() {
			@Override
			public Void call(Bitmap bitmap){
				LOG.d(LOG_TAG, "onBitmapReady: Got a bitmap:" + bitmap.getWidth() + " x " + bitmap.getHeight());
				mPhotoStore.storeBitmapAs(Bitmap.CompressFormat.PNG, bitmap);
				showModal(R.string.snapshot_title, R.string.snapshot_description, R.string.snapshot_button);
				return null;
			}
		};

	private void onScreenshotClicked(){
		LOG.d(LOG_TAG, "We have to take a screenshot");
		//It takes time, let's return control. The callback will store the image
		mScreenCapturerHandler.post(mScreenCapturerRunnable);
		hideActionsMenu();
	}

	private void hideRecordings(){
		RecordingsFragment recordingsFrag = getRecordingsFragment(false);
		if (recordingsFrag != null && recordingsFrag.getView() != null){
			getSlideFromRightTransaction().remove(recordingsFrag).commit();
		}
	} 

	@Override
	public void onClick(View target){
		int current = target.getId();
		LOG.d(LOG_TAG, "Clicked: ", current);
		// Tapping the video or the offline area opens the actions overlay, and tapping the overlay
		// itself closes it.
		switch(target.getId()){
		case R.id.openChat:
		case R.id.chatActionIcon:
			openChat();
			break;
		case R.id.actions_container:
			hideActionsMenu();
			break;
		case R.id.openLog:
		case R.id.logActionIcon:
			openLog();
			break;
		case R.id.openMenu:
			openMenu();
			break;
		case R.id.hungup: //Return to main Activity
			SELF.finish();
			break;
		case R.id.video_content:
		case R.id.offline_container:
			showActionsMenu();
			break;
		case R.id.donateActionIcon:
			onDonateClicked();
			break;
		case R.id.surveyActionIcon:
			onSurveyClicked();
			break;
		case R.id.recordingsActionIcon:
			onRecordingsClicked();
			break;
		case R.id.screenshotActionIcon:
			onScreenshotClicked();
			break;
		default:
			break;
		}
	}

	/**
	 * The four get*Fragment methods look up by tag; with create true and none found they return a
	 * new instance that is not yet added, and with create false they may return null.
	 */
	private NotesFragment getNotesFragment(boolean create){
		NotesFragment notesFrag = (NotesFragment)getFragmentManager().findFragmentByTag(NOTES_FRAGMENT_TAG);
		if (create && notesFrag == null){
			notesFrag = NotesFragment.newInstance();
			// mNotesAdapter stays null unless notes are enabled, and the buttons that reach
			// openLog are wired only in that case.
			notesFrag.setAdapter(mNotesAdapter);
		}
		return notesFrag;
	}

	private MenuFragment getMenuFragment(boolean create){
		MenuFragment menuFrag = (MenuFragment)getFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
		if (create && menuFrag == null){
			menuFrag = MenuFragment.newInstance();
		}
		return menuFrag;
	}

	private ProviderFragment getProviderFragment(boolean create){
		ProviderFragment providerFrag = (ProviderFragment)getFragmentManager().findFragmentByTag(PROVIDER_FRAGMENT_TAG);
		if (create && providerFrag == null){
			providerFrag = ProviderFragment.newInstance();
		}
		return providerFrag;
	}


	private RecordingsFragment getRecordingsFragment(boolean create){
		RecordingsFragment recordingsFrag = (RecordingsFragment)getFragmentManager().findFragmentByTag(RECORDINGS_FRAGMENT_TAG);
		if (create && recordingsFrag == null){
			recordingsFrag = RecordingsFragment.newInstance();
			recordingsFrag.setAdapter(mRecordingsAdapter);
		}
		return recordingsFrag;
	}

	//Listeners for the different fragments and elements
	@Override
	public void onMenuClose(){
		hideMenu();
	}

	@Override
	public void onLogout(){
		hideMenu();
		// Clearing the shared configuration makes the heartbeat stop at its next run and makes a
		// later onCreate load it from disk.
		sFamilyConfiguration = null;
		finish();
	}

	@Override
	public void onAboutClicked(){
		openProvider();
	}

	@Override
	public void onDonateClicked(){
		// The room finishes right after handing the URL off; the same happens for the survey link.
		openURL(sFamilyConfiguration.getDonateURL());
		finish();
	}    

	@Override 
	public void onSurveyClicked(){
		openURL(sFamilyConfiguration.getSurveyURL());
		finish();
	}

	@Override
	public void onRecordingsClicked(){
		openRecordings();
	}

	@Override
	public void onProviderClose(){
		hideProvider();
	}

	@Override
	public void onNotesClose(){
		hideLog();
	}

	@Override
	public void onRecordingsClose(){
		hideRecordings();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		LOG.d(LOG_TAG, "OnActivityResult: Request: ", requestCode, ", result: ", resultCode);
		switch (requestCode){
		case VIEW_VIDEO:
			LOG.d(LOG_TAG, "OnActivityResult: Video reproduced");
			// The database is updated only when setArchiveSeen reports a change; clearing the
			// field lets the next onStop finish the room again.
			if (mLastRecordingClicked.setArchiveSeen(true)){
				mNicViewDB.getRecordings().update(mLastRecordingClicked);
			}
			mLastRecordingClicked = null;
			break;
		default:
			break;
		}
	}

	@Override
	public void onRecordingClicked(Recording rec){
		LOG.d(LOG_TAG, "OnRecording: Reproduce video ", rec.getArchiveUrl());
		// setDataAndType sets both the URL and the mime type, replacing the data given to the
		// constructor.
		Uri encodedUrl = Uri.parse(rec.getArchiveUrl());
		Intent displayVideo = new Intent(Intent.ACTION_VIEW, encodedUrl);
		final String mime = rec.getMimeType();
		LOG.d(LOG_TAG, "OnRecording: Mime type for the archive is: ", mime);
		displayVideo.setDataAndType(encodedUrl, mime);
		// Must be set before starting the player, because its launch triggers onStop, which checks
		// this field.
		mLastRecordingClicked = rec; //Avoid the activity being restarted at APP level
		startActivityForResult(displayVideo, VIEW_VIDEO);
	}
}
