/*
 * Feeds a RecyclerView with one chat session's messages, with day labels placed between them, and
 * maps each message to one of many row layouts and holder classes. Background refreshes take a
 * snapshot of the session's messages, or of a filtered search through the client connector, then
 * sort them, group them by day, and swap them into mValues on the UI thread using either a
 * DiffUtil result or a full reset. Holders call back into the adapter for clicks, link previews,
 * email actions and audio playback. Playback state for each file lives in playingFile, keyed by
 * absolute path. Two one-second Handler loops rebind visible rows, one for file transfers in
 * progress and one for countdowns on messages with a lifetime, and onExit stops both.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import smile.android.api.audio.AudioCaller;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudiomessageListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailBaseActivity;
import smile.ringotel.it.email.EmailFormActivity;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.chat.chatfragment.holders.AutoInformLabel;
import smile.ringotel.it.sessions.chat.chatfragment.holders.BaseHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.BotsViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.CallBacksHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.CallsHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.CallsHolderWithTrunk;
import smile.ringotel.it.sessions.chat.chatfragment.holders.DateLabel;
import smile.ringotel.it.sessions.chat.chatfragment.holders.EmailViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.FileViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ImageViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.LinkViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.LocationViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.MeetingViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.PlayerViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.TextViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;

/**
 * The overridden playback-position and reloadHolder methods come from AdapterListener or
 * AudiomessageListener. They let playback and viewer code refresh a single row without resetting
 * the whole data set.
 */
public class ChatListViewAdapterR extends RecyclerView.Adapter<ViewHolder>
        implements AdapterListener, AudiomessageListener {

    /**
     * Backing list for every row: MessageInfo items plus MessageInfoDay labels, newest first.
     * refreshList snapshots it and replaces it while holding a lock on the list itself, and all
     * binding code reads it by adapter position.
     */
    private final List mValues = new ArrayList();
    /**
     * Holds the current number popup so that its own item listener can dismiss it.
     */
    private MyMenu adPhones;

    private final OnChatItemClickListener mClickListener;
    private final SessionInfo sessionInfo;
    private final ChatMessagesPaneFragmentR fragment;

    /**
     * Playback state for each audio file, keyed by the file's absolute path. startPlaying creates
     * entries and nothing in this class removes them, so a key stays after playback stops, with
     * playing set to false.
     */
    private final Hashtable<String, PlayingFile> playingFile = new Hashtable();

    /**
     * View type constants returned by getItemViewType and dispatched in onCreateViewHolder and
     * onBindViewHolder. Left and right variants share a holder class and differ only in layout and
     * the isRightSide flag. The values are not contiguous, and each must stay distinct from the
     * others, including the public VIEW_BOTS_TYPE.
     */
    private final int VIEW_LEFT_TEXT_TYPE = 0;
    private final int VIEW_LEFT_LOCATION_TYPE = 1;
    private final int VIEW_LEFT_FILE_TYPE = 2;
    private final int VIEW_LEFT_IMAGE_TYPE = 3;
    private final int VIEW_LEFT_AUDIO_TYPE = 5;

    private final int VIEW_RIGHT_TEXT_TYPE = 7;
    private final int VIEW_RIGHT_LOCATION_TYPE = 8;
    private final int VIEW_RIGHT_FILE_TYPE = 9;
    private final int VIEW_RIGHT_IMAGE_TYPE = 10;
    private final int VIEW_RIGHT_AUDIO_TYPE = 12;

    private final int VIEW_CALL_LEFT = 14;
    private final int VIEW_CALL_RIGHT = 15;
    private final int VIEW_DAY_TYPE = 16;
    private final int WEB_VIEW_LEFT_TYPE = 17;
    private final int WEB_VIEW_RIGHT_TYPE = 18;
    /**
     * onCreateViewHolder has no branch for TYPING_TYPE, so such a row would get a plain
     * BaseHolder. refreshList drops type 14 messages, the only source of this type, before they
     * reach mValues.
     */
    private final int TYPING_TYPE = 19;
    private final int VIEW_AUTOINFORM_TYPE = 20;
    public static final int VIEW_BOTS_TYPE = 21;
    private final int VIEW_EMAIL_LEFT_TYPE = 22;
    private final int VIEW_EMAIL_RIGHT_TYPE = 23;
    private final int VIEW_CALLBACK_TYPE = 24;
    private final int VIEW_MEETING_TYPE_LEFT = 25;
    private final int VIEW_MEETING_TYPE_RIGHT = 26;

    private final int TYPE_COUNT = 27;

    /**
     * Indices into the String arrays that getTitles and getYoutubeData build and
     * ClientUtils.setLinkMessage stores. WEB_DATA_SIZE is the array length.
     */
    public static int WEB_TITLE = 0;
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;

    /**
     * Adapter position of the last row that removeMessage started to animate away; it stays -1
     * until a removal happens.
     */
    int fixedPosition = -1;

    /**
     * Each Handler binds to the looper of the thread that constructs the adapter. The Runnables
     * below repost themselves on these handlers, so the only way to stop them is removeCallbacks
     * on the matching handler.
     */
    private final Handler updateHiddenHandler = new Handler();
    private final Handler transferFileHandler = new Handler();
    /**
     * Exposed through getMustRebind; nothing in this class adds to it.
     */
    private final ArrayList<String> mustRebind = new ArrayList();
    /**
     * MovieFileData for each hash, all closed together by onExit.
     */
    private final Hashtable<String, MovieFileData> movieFileDataHashtable = new Hashtable();

    /**
     * onLongClickInTextHolder sets this when it arms the long-press timer, and ACTION_UP clears
     * it. The delayed action fires only if the flag is still true, so lifting the finger within a
     * second cancels selection.
     */
    boolean isDownPressed = false;

    /**
     * Hash codes of the messages with a positive lifetime seen while binding. When
     * removeHidenMessage empties it, the countdown loop stops.
     */
    List<Integer> hidenMessages = new ArrayList();

    /**
     * getLinkView uses this to post the delayed rebind after a preview has been fetched.
     */
    private final Handler mHandler = new Handler();

    boolean paint = false;

    /**
     * Polls once a second while files are transferring, calling loadingFile on each visible
     * BaseHolder whose item's hashCode is a key in Foreground.filesLoadingList so its progress
     * redraws. When that map is empty, the loop removes itself and calls stopTransfer. A null
     * RecyclerView also ends the loop, because the method returns before reposting.
     */
    private final Runnable updateTransferFile = new Runnable() {
        @Override
        public void run() {
            try {
                if (Foreground.filesLoadingList.isEmpty() ) {
                    transferFileHandler.removeCallbacks(this);
                    stopTransfer("1", false );
                    return;
                }

                RecyclerView recyclerView = fragment.getRecyclerView();

                if (recyclerView == null)
                    return;

                // The cast assumes the list uses a LinearLayoutManager; the same is assumed by
                // every visible-row scan in this class.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstItem = manager.findFirstVisibleItemPosition();
                int lastItem = manager.findLastVisibleItemPosition();

                // i runs over adapter positions while the layout manager's children are indexed
                // from 0. listIdx walks the children in step with the visible positions, on the
                // assumption that they are laid out in order.
                int listIdx = 0;
                for (int i = firstItem; i <= lastItem; i++) {
                    View cv = manager.getChildAt(listIdx);
                    if (cv != null && recyclerView.getChildViewHolder(cv) instanceof BaseHolder) {
                        BaseHolder holder = (BaseHolder) recyclerView.getChildViewHolder(cv);
                        MessageInfo messageInfo = holder.mItem;
                        // Transfers are keyed by the MessageInfo's hashCode, not by its id.
                        if (Foreground.filesLoadingList.containsKey(messageInfo.hashCode())) {
                            holder.loadingFile();
                        }
                    }

                    listIdx++;
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }

            // Reposts even after a caught exception, so one failing row does not end the polling.
            transferFileHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Once a second, rewrites the time label of each visible BaseHolder whose message has a
     * positive lifetime, using the remaining time getExpired() minus now. For example, an expiry
     * 90,000 ms ahead passes 90000 to ClientSingleton.getLifeTimeString. The loop runs until its
     * callbacks are removed from updateHiddenHandler.
     */
    private final Runnable updateHiddenMessages = new Runnable() {
        @Override
        public void run() {
            try {
                LinearLayoutManager manager = null;

                RecyclerView recyclerView = fragment.getRecyclerView();

                if (recyclerView == null)
                    return;

                try {
                    manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItem = manager.findFirstVisibleItemPosition();
                    int lastItem = manager.findLastVisibleItemPosition();

                    int idx = 0;
                    for (int i = firstItem; i <= lastItem; i++) {
                        View cv = manager.getChildAt(idx);
                        if (cv != null && recyclerView.getChildViewHolder(cv) instanceof BaseHolder) {
                            BaseHolder holder = (BaseHolder) recyclerView.getChildViewHolder(cv);
                            if (holder != null) {
                                if (holder.mItem.getLifetime() > 0) {
                                    holder.tvMessageTime.setText(ClientSingleton.getLifeTimeString(holder.mItem.getExpired() - System.currentTimeMillis()));
                                }
                            }
                        }

                        idx++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reposts after errors too; only a null RecyclerView, which returns early, stops the
            // loop from inside.
            updateHiddenHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Returns the live table, not a copy.
     */
    public Hashtable getMovieFileDataHashtable() {
        return movieFileDataHashtable;
    }

    /**
     * The first MovieFileData stored for a hash wins; later ones for the same hash are ignored
     * rather than replacing it.
     */
    public void putMovieFileData(String hash, MovieFileData movieFileData) {
        if (movieFileDataHashtable.containsKey(hash))
            return;

        movieFileDataHashtable.put(hash, movieFileData);
    }

    public MovieFileData getMovieFileData(String hash) {
        return movieFileDataHashtable.get(hash);
    }

    public SessionInfo getSessionInfo () {
        return sessionInfo;
    }

    public RingotelChatActivity getContext() {
        return fragment.getContextActivity();
    }

    public RecyclerView getRecyclerView() {
        return fragment.getRecyclerView();
    }

    public String getSearchMask() {
        // Reads the live mask from the hosting activity on every call instead of caching it.
        return fragment.getContextActivity().getSearchMask();
    }
    
    public ChatListViewAdapterR(SessionInfo sessionInfo, OnChatItemClickListener listener, ChatMessagesPaneFragmentR fragment) {
        mClickListener = listener;
        this.sessionInfo = sessionInfo;
        this.fragment = fragment;
    }

    /**
     * Returns the live backing list, so callers see each swap made by refreshList.
     */
    public List getValues () {
        return mValues;
    }

    /**
     * Does nothing until the client connector exists. On a worker thread, it asks the connector
     * for messages when the session holds at most one, then always refreshes and scrolls to the
     * bottom. The list the connector returns is only logged; refreshList reads
     * sessionInfo.getMessages() again.
     */
    public void loadMessages () {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;

        UpdateThreadPoolManager.getInstance().execute(() -> {
            if (sessionInfo.getMessages().size() <= 1) {
                List msgs = ClientSingleton.getClassSingleton().getClientConnector().getMessages(sessionInfo);

                ClientSingleton.toLog(getClass().getSimpleName(), "getMessages sessionInfo=" + sessionInfo +
                                      " list=" + msgs.size() + " sessionInfo.getMessages()=" + sessionInfo.getMessages().size());
            }

            refreshList(true, "");
        });
    }

    public void reloadItems() {
        reloadItems (true);
    }

    /**
     * Search runs on the update pool. A non-empty mask sends refreshList through the connector's
     * findMessages and skips DiffUtil.
     */
    public void findItems(String mask) {
        UpdateThreadPoolManager.getInstance().execute(() -> {
            refreshList(true, mask);
        });
    }

    public void reloadItems(boolean scrollToBottom) {
        UpdateThreadPoolManager.getInstance().execute(() -> {
            refreshList(scrollToBottom, "");
        });
    }

    /**
     * Builds the row list off the UI thread and installs it on the UI thread. The steps are:
     * snapshot mValues as old, collect items, sort them by time, walk from newest to oldest adding
     * day labels, diff against old, then swap. scrollToBottom chooses between setToBottom and
     * onSwipe(false) once the swap is done.
     */
    private void refreshList(boolean scrollToBottom, String mask) {
        List<MessageInfo> finalList = new ArrayList();
        List items = new ArrayList();
        List old = new ArrayList();

        // The copy is taken under the list's lock, so the diff compares against a stable snapshot
        // even if the UI thread swaps mValues in the meantime.
        if ( mValues != null ) {
            synchronized (mValues) {
                old.addAll(mValues);
            }
        }

        // Only the All filter with no mask, or with the "#$reload#$" mask, uses the session's
        // cached messages; every other case queries the connector. With "#$reload#$" and a filter
        // other than All, the mask falls into the else branch and is sent as a find term.
        if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_ALL && ( mask.isEmpty() || "#$reload#$".equals(mask)) ) {
            items.addAll(sessionInfo.getMessages());
        } else {
            Map filter = new HashMap ();
            // With no mask, the active filter becomes a single key: calls put type 8, files type
            // 2, starred code 1 and links code 8. A filter that matches none of these leaves the
            // map empty.
            if ( mask.isEmpty() ) {
                if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_CALLS) {
                    filter.put("type", 8);
                } else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_FILES) {
                    filter.put("type", 2);
                } else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_STAR) {
                    filter.put("code", 1);
                } else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_LINKS) {
                    filter.put("code", 8);
                }
            } else {
                // A text search overrides any filter. The activity resets its filter on the UI
                // thread, and old is cleared so the result is not diffed against the filtered
                // list.
                if (RingotelChatActivity.CURRENT_FILTER != RingotelChatActivity.FILTER_ALL) {
                    fragment.getContextActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.getContextActivity().resetFilter();
                        }
                    });

                    old.clear();
                }

                filter.put("find", mask);
            }

            try {
                // If the query throws, items stays empty, so the list ends up with no rows instead
                // of the refresh failing.
                items.addAll(ClientSingleton.getClassSingleton().getClientConnector().findMessages(sessionInfo, filter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sorts ascending by getTime(). Equal times compare as 0, and since Collections.sort is
        // stable, they keep their source order.
        Collections.sort(items, (o1, o2) -> ((MessageInfo) o1).getTime() == ((MessageInfo) o2).getTime() ? 0 :
                ((MessageInfo) o1).getTime() < ((MessageInfo) o2).getTime() ? -1 : 1);

        // The walk goes from newest to oldest, so finalList comes out newest first. A day's label
        // is added after the oldest message of that day, at the point where the next older message
        // has a different label. Example: A on day 1 and B, C on day 2, sorted as [A,B,C], gives
        // C, B, label for day 2, A, then the closing label for day 1.
        String dateLine = "";
        for (int i = items.size() - 1; i >= 0; i--) {
            MessageInfo mi = (MessageInfo) items.get(i);

            // Type 14 messages never become rows and do not affect day grouping.
            if (mi.getType() == 14)
                continue;

            try {
                String curLab = MobileApplication.getInstance().getDateLabel(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mi.getTime()));

                if (!dateLine.isEmpty()) {
                    if (!dateLine.equals(curLab)) {
                        finalList.add(new MessageInfoDay(dateLine));
                        dateLine = curLab;
                    }
                } else {
                    dateLine = curLab;
                }

                finalList.add(mi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Closes the oldest day group. It is skipped when no message made it into finalList, so an
        // empty chat shows no label.
        if (dateLine.length() > 0 && finalList.size() > 0) {
            finalList.add(finalList.size(), new MessageInfoDay(dateLine));
        }

        DiffUtil.DiffResult diffResult;
        // A diff is attempted only for an unmasked refresh of a non-empty previous list. If
        // calculateDiff throws, the code falls back to a full reset.
        if ( !old.isEmpty() && mask.isEmpty()) {
            ObjectDiffUtilCallback diffUtilCallback = new ObjectDiffUtilCallback(old, finalList);

            try {
                diffResult = DiffUtil.calculateDiff(diffUtilCallback);
            } catch (Exception e) {
                diffResult = null;
            }
        } else {
            diffResult = null;
        }
        final DiffUtil.DiffResult finalDiffResult = diffResult;

        ClientSingleton.toLog(getClass().getSimpleName(), "list 2 =" + items.size());
        
        fragment.getContextActivity().runOnUiThread(() -> {
            // Clearing the recycled pool ensures no holder created for the old list is reused
            // after the swap.
            fragment.getRecyclerView().getRecycledViewPool().clear();

            boolean sameBase;
            synchronized (mValues) {
                // If mValues changed after old was copied, for example because another refresh ran
                // first, the diff no longer describes the change, so a full notifyDataSetChanged
                // is used instead.
                sameBase = mValues.equals(old);
                mValues.clear();
                mValues.addAll(finalList);
            }

            if ( finalDiffResult != null && sameBase ) {
                finalDiffResult.dispatchUpdatesTo(this);
            } else {
                notifyDataSetChanged();
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "mValues =" + mValues.size() + " toBottom=" + scrollToBottom);

            // The scroll target is the list size minus the unread count, and the counter is
            // consumed here. Example: 40 rows with 3 unread scrolls to row 37 and resets the count
            // to 0.
            if (scrollToBottom) {
                int rowItem = mValues.size();
                if (RingotelChatActivity.unReadedMessages > 0) {
                    rowItem = rowItem - RingotelChatActivity.unReadedMessages;
                    RingotelChatActivity.unReadedMessages = 0;
                }

                fragment.setToBottom(rowItem);

                MobileApplication.toLog(getClass().getSimpleName(), "ChatListViewAdapterR rowItem=" + rowItem);
            } else {
                fragment.onSwipe(false);
            }
        });
    }

    public void onDeletedMessage(MessageInfo messageInfo) {
        reloadItems();
    }

    /**
     * Clears the list at once on the calling thread, but notifies on the UI thread through
     * TimerExecutor.
     */
    public void removeAllMessages () {
        mValues.clear();
        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Scans from the end and keeps overwriting mi, so the match with the lowest index wins. Rows
     * whose id is null are skipped, and the method returns null when nothing matches.
     */
    private MessageInfo getMessageInfo (String messageId) {
        MessageInfo mi = null;

        for (int i = mValues.size() - 1; i >= 0; i--) {
            MessageInfo msi = (MessageInfo) mValues.get(i);
            if (msi.getId() != null) {
                if (msi.getId().equals(messageId))
                    mi = msi;
            }
        }

        return mi;
    }

    /**
     * Maps an audio file's absolute path back to its row by resolving each FileInfo with
     * FileLocation.getFile. Because the scan runs from the end, it returns the highest-index
     * match, or null when none matches.
     */
    private MessageInfo getMessageInfoByPath (String path) {
        for (int i = mValues.size() - 1; i >= 0; i--) {
            Object o = mValues.get(i);
            if (o instanceof FileInfo) {
                File f = FileLocation.getFile((FileInfo) o);
                if (f != null && f.getAbsolutePath().equals(path))
                    return (MessageInfo) o;
            }
        }

        return null;
    }

    public ArrayList<String> getMustRebind() {
        return mustRebind;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * finalList is a List<MessageInfo> that day labels are added to, so MessageInfoDay is a
     * MessageInfo and this cast holds for every row.
     */
    public MessageInfo getItem(int position) {
        return (MessageInfo) mValues.get(position);
    }

    /**
     * Inflates a layout and creates a holder for each view type. File rows reuse the text layouts
     * with FileViewHolder, and day and auto-inform rows share the date-line layout. Any type
     * without a branch gets a BaseHolder on the right-hand text layout. holderType records the
     * type so onBindViewHolder can dispatch without calling getItemViewType again.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder holder;

        if (viewType == VIEW_CALLBACK_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallbacksleft, parent, false);

            holder = new CallBacksHolder(view, this);
        } else if (viewType == VIEW_CALL_LEFT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallsleftwithtrunks, parent, false);

            holder = new CallsHolderWithTrunk(view, this);
        } else if (viewType == VIEW_CALL_RIGHT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallsrightwithtrunks, parent, false);

            holder = new CallsHolderWithTrunk(view, this);
        } else if (viewType == VIEW_BOTS_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbots, parent, false);

            holder = new BotsViewHolder(view, this);
        } else if (viewType == VIEW_MEETING_TYPE_LEFT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagemeetingleft, parent, false);

            holder = new MeetingViewHolder(view, this);
        } else if (viewType == VIEW_MEETING_TYPE_RIGHT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagemeetingright, parent, false);

            holder = new MeetingViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_TEXT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextleft, parent, false);

            holder = new TextViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_TEXT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);

            holder = new TextViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_LOCATION_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelocleft, parent, false);

            holder = new LocationViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_LOCATION_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelocright, parent, false);

            holder = new LocationViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_IMAGE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageimgleft, parent, false);

            holder = new ImageViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_IMAGE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageimgright, parent, false);

            holder = new ImageViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_AUDIO_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageplleft, parent, false);

            holder = new PlayerViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_AUDIO_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageplright, parent, false);

            holder = new PlayerViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_FILE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextleft, parent, false);

            holder = new FileViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_FILE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);

            holder = new FileViewHolder(view, this);
        } else if (viewType == WEB_VIEW_LEFT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelinkleft, parent, false);

            holder = new LinkViewHolder(view, this);
        } else if (viewType == WEB_VIEW_RIGHT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelinkright, parent, false);

            holder = new LinkViewHolder(view, this);
        } else if (viewType == VIEW_DAY_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatdateline, parent, false);

            holder = new DateLabel(view);
        } else if (viewType == VIEW_AUTOINFORM_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatdateline, parent, false);

            holder = new AutoInformLabel(view);
        } else if (viewType == VIEW_EMAIL_LEFT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatemailleft, parent, false);

            holder = new EmailViewHolder(view, this);
        } else if (viewType == VIEW_EMAIL_RIGHT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatemailright, parent, false);

            holder = new EmailViewHolder(view, this);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);

            holder = new BaseHolder(view, this);
        }

        holder.holderType = viewType;

        return holder;
    }

    /**
     * Stores the position, the item and the party count on the holder, then binds according to
     * holderType. A message with a positive lifetime is registered for the countdown loop on every
     * bind, and addHidenMessage ignores repeats. Exceptions during binding are logged, so one
     * failing row does not break the list.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.mItem = getItem(holder.position);
        holder.partiesSize = sessionInfo.getParties().size();

        if (holder.mItem.getLifetime() > 0) {
            addHidenMessage(holder.mItem);
        }

        try {
            if (holder.holderType == VIEW_DAY_TYPE) {
                DateLabel dl = (DateLabel) holder;
                dl.bind(holder.mItem);
            } else if (holder.holderType == VIEW_BOTS_TYPE) {
                holder.bind();
            } else if (holder.holderType == VIEW_MEETING_TYPE_LEFT ||
                       holder.holderType == VIEW_MEETING_TYPE_RIGHT) {
                holder.isRightSide = holder.holderType == VIEW_MEETING_TYPE_RIGHT;
                holder.bind();
            } else if (holder.holderType == VIEW_CALLBACK_TYPE) {
                holder.bind();
            } else if (holder.holderType == VIEW_AUTOINFORM_TYPE) {
                AutoInformLabel lb = (AutoInformLabel) holder;
                lb.bind(holder.mItem);
            } else if (holder.holderType == VIEW_CALL_LEFT || holder.holderType == VIEW_CALL_RIGHT) {
                holder.isRightSide = holder.holderType == VIEW_CALL_RIGHT;
                holder.bind();
            } else if (holder.holderType == WEB_VIEW_LEFT_TYPE ||
                    holder.holderType == WEB_VIEW_RIGHT_TYPE) {
                holder.isRightSide = holder.holderType == WEB_VIEW_RIGHT_TYPE;
                // bindLink parses the content, and two or more fields are bound straight away.
                // Otherwise the cached preview from ClientUtils.getLinkMessage is used. When no
                // preview is cached, getLinkView fetches one in the background and rebinds later,
                // while the holder is bound with null for now.
                List<String> webArr = ClientUtils.bindLink(holder.mItem.getContent());

                if (webArr.size() >= 2) {
                    LinkViewHolder lb = (LinkViewHolder) holder;
                    lb.bind(webArr);
                } else {
                    Object[] oldWebArr = ClientUtils.getLinkMessage(holder.mItem.getId());
                    if (oldWebArr == null) {
                        getLinkView(holder.mItem);
                    }

                    LinkViewHolder lb = (LinkViewHolder) holder;
                    lb.bind(oldWebArr);
                }
            } else if (holder.holderType == VIEW_LEFT_TEXT_TYPE || holder.holderType == VIEW_RIGHT_TEXT_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_TEXT_TYPE;
                holder.bind();
            } else if (holder.holderType == VIEW_LEFT_LOCATION_TYPE || holder.holderType == VIEW_RIGHT_LOCATION_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_LOCATION_TYPE;
                // When the stored location text still ends with the localized "chat_location"
                // string, the fragment is asked for the address before the row is bound.
                if (ClientUtils.getLocationMessage(holder.mItem.getId()).endsWith(MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_location")))) {
                    onLocationAddressRequest(holder.mItem);
                }
                holder.bind();
            } else if (holder.holderType == VIEW_EMAIL_RIGHT_TYPE || holder.holderType == VIEW_EMAIL_LEFT_TYPE) {
                // Email rows are never marked right-side, whichever of the two layouts they use.
                holder.isRightSide = false;
                holder.bind();
            } else if (holder.holderType == VIEW_LEFT_FILE_TYPE || holder.holderType == VIEW_RIGHT_FILE_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_FILE_TYPE;
                holder.bind();
            } else if (holder.holderType == VIEW_LEFT_IMAGE_TYPE || holder.holderType == VIEW_RIGHT_IMAGE_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_IMAGE_TYPE;
                holder.bind();
            } else if (holder.holderType == VIEW_LEFT_AUDIO_TYPE || holder.holderType == VIEW_RIGHT_AUDIO_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_AUDIO_TYPE;
                FileInfo audioFileInfo = (FileInfo) holder.mItem;
                // Playback state is looked up by the file's absolute path, the same key
                // startPlaying uses. With no local file, the player is bound with null.
                File file = MobileApplication.getInstance().getClientConnector().getFile(audioFileInfo);

                if (file != null) {
                    PlayingFile playingFile = getPlayingFile(file.getAbsolutePath());
                    PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                    playerHolder.bind(playingFile);
                } else {
                    ((PlayerViewHolder) holder).bind(null);
                }
            }

            // This adapter gives day, meeting, auto-inform and email rows no click handling.
            if ( holder.holderType != VIEW_DAY_TYPE &&
                 holder.holderType != VIEW_MEETING_TYPE_LEFT && holder.holderType != VIEW_MEETING_TYPE_RIGHT &&
                 holder.holderType != VIEW_AUTOINFORM_TYPE && !(holder instanceof EmailViewHolder)) {
                setOnClickListeners(holder);
            }
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
    }

    /**
     * The order of the tests matters. Type 23 is sided by comparing the sender with the current
     * user id. Type 8 goes left for statuses 12, 5 or 13. Then come callbacks, typing, day labels,
     * bots and emails, then auto-inform content, then the side from the status (1, 2 or 10 is
     * left) and the content kind. Example: a video FileInfo with status 2 maps to
     * VIEW_LEFT_IMAGE_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        MessageInfo messageInfo = getItem(position);

        if (messageInfo.getType() == 23) {
            if (messageInfo.getSenderId().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                return VIEW_MEETING_TYPE_RIGHT;

            return VIEW_MEETING_TYPE_LEFT;
        }

        if (messageInfo.getType() == 8) {
            return (messageInfo.getStatus() == 12 || messageInfo.getStatus() == 5 ||
                    messageInfo.getStatus() == 13) ?
                    VIEW_CALL_LEFT : VIEW_CALL_RIGHT;
        } else if (messageInfo.getType() == 21)
            return VIEW_CALLBACK_TYPE;
        else if (messageInfo.getType() == 14)
            return TYPING_TYPE;
        else if (messageInfo.getType() == MessageInfoDay.TYPE_DAY) {
            return VIEW_DAY_TYPE;
        } else if (messageInfo.getType() == 17) {
            return VIEW_BOTS_TYPE;
        } else if (messageInfo.getType() == 5) {
            return (messageInfo.getStatus() != 0) ? VIEW_EMAIL_LEFT_TYPE : VIEW_EMAIL_RIGHT_TYPE;
        } else if (messageInfo.getContent().equals("contact accepted") || messageInfo.getContent().startsWith("I have added you") ||
                messageInfo.getContent().trim().startsWith("Hello! Please add me to your")) {
            return VIEW_AUTOINFORM_TYPE;
        } else if ((getSessionInfo().getParties().size() == 1) && (messageInfo.getType() == 3 ||
                messageInfo.getType() == 12 || messageInfo.getType() == 4)) {
            return VIEW_AUTOINFORM_TYPE;
        } else if (messageInfo.getStatus() == 1 ||
                messageInfo.getStatus() == 2 || (messageInfo.getStatus() == 10)) {
            // Type 11, or content containing LOCATION_PREFIX, takes precedence over the file
            // checks. Images and videos share the image row.
            if ( messageInfo.getType() == 11 || messageInfo.getContent().contains(ClientSingleton.LOCATION_PREFIX) ) {
                return VIEW_LEFT_LOCATION_TYPE;
            } else if ( messageInfo instanceof FileInfo ) {
                if ( (( FileInfo ) messageInfo).isImage() ) {
                    return VIEW_LEFT_IMAGE_TYPE;
                } else if ( (( FileInfo ) messageInfo).isVideo() ) {
                    return VIEW_LEFT_IMAGE_TYPE;
                } else if (MobileApplication.fileIsSound((FileInfo) messageInfo)) {
                    return VIEW_LEFT_AUDIO_TYPE;
                } else
                    return VIEW_LEFT_FILE_TYPE;
            } else {
                return VIEW_LEFT_TEXT_TYPE;
            }
        } else {
            if ( messageInfo.getType() == 11 || messageInfo.getContent().contains(ClientSingleton.LOCATION_PREFIX) ) {
                return VIEW_RIGHT_LOCATION_TYPE;
            } else if ( messageInfo instanceof FileInfo ) {
                if ( (( FileInfo ) messageInfo).isImage() ) {
                    return VIEW_RIGHT_IMAGE_TYPE;
                } else if ( (( FileInfo ) messageInfo).isVideo() ) {
                    return VIEW_RIGHT_IMAGE_TYPE;
                } else if (MobileApplication.fileIsSound((FileInfo) messageInfo)) {
                    return VIEW_RIGHT_AUDIO_TYPE;
                } else
                    return VIEW_RIGHT_FILE_TYPE;
            }
        }

        // Right-side messages that are neither files nor locations end up here as text.
        return VIEW_RIGHT_TEXT_TYPE;
    }

    private boolean isLink(MessageInfo item) {
        if ( item.getType() == 20 )
            return false;

        if (Pattern.compile("\\d{4,20}").matcher(item.getContent()).find()) {
            return false;
        }

        boolean isLocation = false;
        String content = item.getContent();

        if (content.startsWith(ClientSingleton.LOCATION_PREFIX))
            isLocation = true;

        return (!isLocation && (content.contains("http://") || content.contains("https://") || content.contains("www.")));
    }

    /**
     * Avatar taps are forwarded only while the fragment reports its floating button as shown.
     */
    public void onAvatarImagePress(ContactInfo contactInfo) {
        if ( fragment.isFabShown() )
            mClickListener.onAvatarImagePress(contactInfo);
    }

    public void onViewPost(String url) {
        mClickListener.onViewPost(url);
    }

    /**
     * Text rows that contain numbers or links get touch handling on the message text, so a tap
     * resolves to the word under the finger; clicks on their other children start selection. Every
     * other row gets one ClickListener for clicks and long clicks on all children. ivDesc,
     * tvShowDetails and tvReply are left out of the click listener but still receive the long
     * click.
     */
    private void setOnClickListeners(ViewHolder holder) {
        if ( holder instanceof TextViewHolder && (!(( TextViewHolder ) holder).getNumbersList().isEmpty() || !(( TextViewHolder ) holder).getLinksList().isEmpty())) {
            ArrayList<View> viewList = MobileApplication.getInstance().getAllChildren(holder.mView);

            if ( viewList != null ) {
                for (View view : viewList) {
                    try {
                        if ( view instanceof TextView ) {
                            // Each TextView child re-attaches the listener to the holder's main
                            // text view, not to the child itself.
                            addTouchListeners(holder, (( TextViewHolder ) holder).getTextView());
                        } else {
                            view.setOnClickListener(view1 -> onLongClickAction(holder));
                        }
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            }

            return;
        }

        ClickListener clickListener = new ClickListener(holder);

        ArrayList<View> viewList = MobileApplication.getInstance().getAllChildren(holder.mView);

        if ( viewList != null ) {
            for (View view : viewList) {
                try {
                    if (view.getId() != R.id.ivDesc && view.getId() != R.id.tvShowDetails && view.getId() != R.id.tvReply ) {
                        view.setOnClickListener(clickListener);
                    }

                    view.setOnLongClickListener(clickListener);
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }
        }
    }

    /**
     * One instance is shared by all child views of a holder and keeps a reference to that holder,
     * which is why onViewRecycled clears these listeners.
     */
    public class ClickListener implements View.OnClickListener, View.OnLongClickListener {

        private final ViewHolder holder;

        public ClickListener (ViewHolder h) {
            holder = h;
        }

        @Override
        public void onClick(View view) {
            if ( mClickListener != null ) {
                // In selection mode, any tap toggles the holder's selection instead of opening or
                // playing the message.
                if ( RingotelChatActivity.isMessageSelectedMenuMode ) {
                    fragment.holderSelected ( holder );
                } else if ( holder.mItem instanceof FileInfo && MobileApplication.fileIsSound((FileInfo) holder.mItem) ) {
                    File file = FileLocation.getFile((FileInfo) holder.mItem);

                    // An audio file that is missing or empty on disk is downloaded first, with a
                    // transfer listener from the fragment, and the tap ends there; a later tap
                    // plays it.
                    if (file == null || !file.exists() || file.length() == 0) {
                        holder.loadingFile();

                        (( FileInfo ) holder.mItem).addTransfrerListener(fragment.getLoadFileListener(holder.mItem));

                        SendRequest.loadFile(fragment.getContextActivity(),  ( FileInfo ) holder.mItem);

                        return;
                    } else {
                        PlayingFile pf = playingFile.get(file.getAbsolutePath());

                        // Before this file is toggled, every other file marked as playing is
                        // stopped, so at most one file plays after a tap.
                        if (!playingFile.isEmpty()) {
                            Enumeration<String> keys = playingFile.keys();
                            while (keys.hasMoreElements()) {
                                String key = keys.nextElement();
                                if (key.equals(file.getAbsolutePath()))
                                    continue;
                                PlayingFile opf = playingFile.get(key);
                                if (opf != null && opf.playing) {
                                    MessageInfo messageInfo = getMessageInfoByPath(key);
                                    if (messageInfo != null && messageInfo instanceof FileInfo) {
                                        try {
                                            File otherFile = MobileApplication.getInstance().getClientConnector().getFile(( FileInfo ) messageInfo);
                                            if (otherFile != null)
                                                mClickListener.stopPlayFile(otherFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        MobileApplication.toLog(getClass().getSimpleName(), "playingFile=" + pf);
                        // pf is null for a file that has never played, which starts playback.
                        // Otherwise its flag is flipped, and the new value decides between play
                        // and stop.
                        if (pf != null)
                            pf.playing = !pf.playing;

                        if (pf == null || pf.playing) {
                            mClickListener.playWavFile(file);
                        } else {
                            mClickListener.stopPlayFile(file);
                        }
                    }
                } else {
                    mClickListener.onListFragmentInteraction(holder.mItem);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            onLongClickAction(holder);
            return true;
        }
    }

    /**
     * On ACTION_DOWN, the tap is resolved at once when the text has numbers or links; otherwise
     * the one-second long-press timer is armed. ACTION_UP clears isDownPressed, which cancels a
     * pending long press, and then calls performClick. Returning true consumes every event, so the
     * TextView's own click and selection handling never run.
     */
    private void addTouchListeners(ViewHolder holder, TextView textView) {
        textView.setOnTouchListener((view, event) -> {
            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    if ( !(( TextViewHolder ) holder).getNumbersList().isEmpty() || !(( TextViewHolder ) holder).getLinksList().isEmpty() ) {
                        try {
                            makeAction(holder, textView, event);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        onLongClickInTextHolder(holder);
                    }
                } break;
                case MotionEvent.ACTION_UP: {
                    isDownPressed = false;
                    view.performClick();
                } break;
            }

            return true;
        });
    }

    /**
     * Converts the touch point to a character offset in the laid-out text, adding the scroll
     * offsets so scrolled text maps correctly. Over a digit, it first tries the run of digits; if
     * that fails the holder's number test, it takes the word delimited by whitespace or
     * parentheses. Numbers open the call/copy menu, links open in the app or through an
     * ACTION_VIEW intent, and anything else arms the long press. Example: touching a 5 in "call
     * 555-1234" tries "555", then "555-1234".
     */
    private void makeAction(ViewHolder holder, TextView textView, MotionEvent event) throws Exception {
        Layout layout = textView.getLayout();
        float x = event.getX() + textView.getScrollX();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) (event.getY() + textView.getScrollY())), x);

        String text_plain = textView.getText().toString();
        char[] chars = text_plain.toCharArray();

        // Offsets outside the text do nothing.
        if (offset >= 0 && offset < chars.length) {
            String str = null;

            TextViewHolder th = (TextViewHolder) holder;
            if (Character.isDigit(chars[offset])) {
                String word = getWord(offset, text_plain, chars, character -> !Character.isDigit(character));
                if (th.isNumber(word))
                    str = word;
            }

            if (str == null) {
                str = getWord(offset, text_plain, chars, character -> character == ' ' || character == '\n' || character == ')' || character == '(');
            }

            if (str != null) {
                if (!str.isEmpty()) {
                    if (th.isNumber(str))
                        makeNumberMenu(str);
                    else if (th.isLink(str)) {
                        try {
                            MobileApplication.openUrl(str);
                        } catch (Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                            fragment.getContextActivity().startActivity(i);
                        }
                    } else {
                        onLongClickInTextHolder(holder);
                    }
                }
            } else
                onLongClickInTextHolder(holder);
        }
    }

    /**
     * Expands left and right from offset while the predicate is false and returns the characters
     * in between. Example: "call 555-1234" at offset 5 with a non-digit predicate stops left at
     * the space at 4 and steps to 5, and stops right at the hyphen at 8, giving "555". If
     * chars[offset] itself satisfies the predicate, left ends one past right, substring throws,
     * and null is returned.
     */
    private String getWord(int offset, String text_plain, char[] chars, Predicate<Character> predicate) {
        int left;
        int rigth;
        String str = null;
        left = offset;
        rigth = offset;
        while ( left >= 0 && !predicate.test(chars[left])) {
            left--;
        }

        if (left >= 0) {
            left++;
        }

        while (rigth < chars.length && !predicate.test(chars[rigth])) {
            rigth++;
        }

        // With no delimiter to the left, left ends at -1 and is clamped to the start of the text.
        left = Math.max(left, 0);

        try {
            str = text_plain.substring(left, rigth);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Arms a one-second timer only if none is pending. The action runs on the GUI thread, and only
     * while isDownPressed is still set.
     */
    private void onLongClickInTextHolder(ViewHolder holder) {
        if (!isDownPressed) {
            isDownPressed = true;

            TimerExecutor.getInstance().setMyAction(() -> {
                if (isDownPressed)
                    onLongClickAction(holder);
            }).startWithDelayInGUIThread(1000);
        }
    }

    /**
     * Messages with a positive lifetime cannot be selected; all others are added to the fragment's
     * selected holders. The method always reports the event as handled.
     */
    private boolean onLongClickAction(ViewHolder holder) {
        MobileApplication.toLog(getClass().getSimpleName(), "onLongClick");

        if ( holder.mItem.getLifetime() <= 0 )
            fragment.addToSelectedHolders( holder );

        return true;
    }

    /**
     * Each menu item's title is also its value, so the click handler tells the items apart by
     * comparing the title with the localized make_call string. Any other item copies the number to
     * the clipboard.
     */
    private void makeNumberMenu(String number) {
        String menuMakeCall = getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId( "make_call"));
        String menuCopyNumber = getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId( "menu_copy_number"));

        List<MenuItemValue> values = new ArrayList();
        values.add ( new MenuItemValue ( menuMakeCall, menuMakeCall ));
        values.add ( new MenuItemValue ( menuCopyNumber, menuCopyNumber ));

        adPhones = MyMenu.getInstance(getContext()).setMenuTitleLabel(
                new MenuItemValue ( number, number ))
                .setItemTitles( values )
                .setItemType( MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                .setOnItemClickListener(( view ) -> {
                    String title = (( MenuItemValue ) view.getTag()).getTitle();

                    if ( title.equals(menuMakeCall) ) {
                        // Call number
                        AudioCaller.makeAudioCall(number);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("Copied Number", number));
                        }
                    }

                    // Dismisses through the stored popup, so this field must hold the popup built
                    // by this same call before any item can be clicked.
                    adPhones.dismiss();
                })
                .build()
                .show();
    }

    public void onLocationAddressRequest ( MessageInfo mInfo ) {
        fragment.onLocationAddressRequest( mInfo );
    }

    public PlayingFile getPlayingFile(String path) {
        return playingFile.get(path );
    }

    /**
     * Unknown paths report position 0.
     */
    @Override
    public int getCurrentPosition(String path) {
        PlayingFile pf = playingFile.get(path);
        if (pf != null)
            return pf.current;

        return 0;
    }

    /**
     * Updates only files already known from startPlaying, then rebinds their visible row.
     */
    @Override
    public void setCurrentPosition(String path, int current) {
        PlayingFile pf = playingFile.get(path);
        if (pf != null) {
            pf.current = current;
            playingFile(path);
        }
    }

    /**
     * No-op; startPlaying receives the duration for each path instead.
     */
    @Override
    public void setMediaDuration(long duration) {

    }

    /**
     * For a path seen here for the first time, creates state at position 0. For a known path, it
     * keeps current and updates only playing and duration.
     */
    @Override
    public void startPlaying(String path, int duration) {
        PlayingFile pf = playingFile.get(path);

        if (pf == null) {
            pf = new PlayingFile();
            pf.current = 0;

            playingFile.put(path, pf);
        }

        pf.playing = true;
        pf.duration = duration;
    }

    /**
     * Keeps the entry and its position, so getCurrentPosition can still report it later.
     */
    @Override
    public void stopPlaying(String path) {
        PlayingFile pf = playingFile.get(path);
        if (pf != null) {
            pf.playing = false;
            playingFile(path);
        }
    }

    /**
     * Redraws all rows, then starts the one-second transfer poll.
     */
    public void transferStarted(String messageId) {
        notifyDataSetChanged();

        try {
            transferFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void transferProgress(String messageId) {}

    public void transferEnded(String messageId, boolean cancelled) {
        if ( messageId != null ) {
            // Ends the loading state only when the session message with this id is a FileInfo that
            // reports isLoaded.
            getSessionInfo().getMessages().stream().filter(e -> messageId.equals(e.getId())).findAny().ifPresent(finfo -> {
                if (finfo instanceof FileInfo) {
                    if ( (( FileInfo ) finfo).isLoaded() )
                        stopTransfer(messageId, cancelled);
                }
            });
        }

        // The poll stops once no files remain in Foreground.filesLoadingList.
        if ( Foreground.filesLoadingList.isEmpty() )
            transferFileHandler.removeCallbacks(updateTransferFile);
    }

    /**
     * Tracks messages by hashCode. The first registration of each message restarts the countdown
     * so it fires one second later.
     */
    public void addHidenMessage(MessageInfo mi) {
        if (hidenMessages.contains(mi.hashCode()))
            return;

        hidenMessages.add(mi.hashCode());

        updateHidden ();
    }

    public void removeHidenMessage(String messageId, int hashCode) {
        for (int i = hidenMessages.size()-1; i >= 0; i--) {
            // The Integer from the list is unboxed for the comparison with an int, so this
            // compares values, not references.
            if (hidenMessages.get(i) == hashCode)
                hidenMessages.remove(i);
        }

        // Once no lifetime messages remain, the countdown stops and stopTransfer runs with the id
        // "1" before the row is removed.
        if (hidenMessages.isEmpty()) {
            updateHiddenHandler.removeCallbacks(updateHiddenMessages);
            stopTransfer("1", false );
        }

        removeMessage(messageId);
    }

    private int getItemHeight(View view) {
        return MobileApplication.getInstance().getItemHeight (view);
    }

    /**
     * Asks the click listener to stop every file whose state says playing, resolving each path
     * back to its row. Files whose rows are no longer in mValues are not stopped here. The playing
     * flags are not changed by this method.
     */
    public void stopAllPlayingFiles () {
        Log.e( getClass().getSimpleName(), "stopAllPlayingFiles playingFile = " + playingFile );
        if (!playingFile.isEmpty()) {
            Enumeration<String> keys = playingFile.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                PlayingFile opf = playingFile.get(key);
                if (opf != null && opf.playing) {
                    MessageInfo messageInfo = getMessageInfoByPath(key);
                    if (messageInfo != null && messageInfo instanceof FileInfo) {
                        File file = FileLocation.getFile(( FileInfo ) messageInfo);
                        if (file != null) {
                            mClickListener.stopPlayFile(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the visible row that shows the file at path, rebinds it with the current state, and
     * stops at the first match. Only visible rows are touched; rows off screen pick up the state
     * when they are next bound.
     */
    private void playingFile(String path) {
        RecyclerView recyclerView = fragment.getRecyclerView();
        if (recyclerView == null)
            return;
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int listIdx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(listIdx);

            if (cv != null) {
                ViewHolder holder = ( ViewHolder ) recyclerView.getChildViewHolder(cv);
                if (holder != null && holder instanceof BaseHolder) {
                    BaseHolder hold = ( BaseHolder ) recyclerView.getChildViewHolder(cv);
                    if (hold.mItem instanceof FileInfo) {
                        File file = FileLocation.getFile(( FileInfo ) hold.mItem);
                        if (file != null && path.equals(file.getAbsolutePath())) {
                            if (hold instanceof PlayerViewHolder)
                                (( PlayerViewHolder ) hold).bind(getPlayingFile(file.getAbsolutePath()));
                            else {
                                (( PlayerViewHolder ) hold).bind(null);
                            }
                            return;
                        }
                    }
                }
            }

            listIdx++;
        }
    }

    /**
     * Ends loading on each visible BaseHolder whose item id equals messageId, then rebinds that
     * row through reloadHolder.
     */
    private void stopTransfer(String messageId, boolean cancelled) {
        LinearLayoutManager manager = (LinearLayoutManager) fragment.getRecyclerView().getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int listIdx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(listIdx);

            if (cv != null && fragment.getRecyclerView().getChildViewHolder(cv) instanceof BaseHolder) {
                BaseHolder holder = ( BaseHolder ) fragment.getRecyclerView().getChildViewHolder(cv);
                if (messageId.equals(holder.mItem.getId()))
                    holder.stopLoading(cancelled);
            }

            listIdx++;
        }

        // Runs even when no visible row matched; reloadHolder returns early if the id is not on
        // screen.
        reloadHolder(messageId);
    }

    private void transferFile() {
        transferFileHandler.postDelayed(updateTransferFile, 1000);
    }

    /**
     * Removing the pending run first keeps at most one countdown queued and restarts its
     * one-second delay.
     */
    private void updateHidden () {
        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        updateHiddenHandler.postDelayed(updateHiddenMessages, 1000);
    }

    public void onResume() {}

    /**
     * Closes each stored MovieFileData on a new thread, stops audio, resets transfer state, and
     * removes both polling callbacks. Leaving the chat without calling this would keep both
     * Handler loops posting.
     */
    public void onExit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Enumeration enums = movieFileDataHashtable.elements();
                while (enums.hasMoreElements()) {
                    (( MovieFileData ) enums.nextElement()).closeMovie();
                }
            }
        }).start();

        stopAllPlayingFiles ();

        stopTransfer( "1", false );

        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        transferFileHandler.removeCallbacks(updateTransferFile);
    }

    /**
     * Rebinds each visible row whose item id matches, picking the refresh suited to the holder: an
     * image reload, an audio rebind with its playing state, a preview rebind only when a cached
     * preview exists, or a plain bind. Unlike reloadHolder, it does not stop at the first match,
     * and it runs on the calling thread. A null id or a missing RecyclerView does nothing.
     */
    public void updateMessageStatus(String id) {
        RecyclerView recyclerView = fragment.getRecyclerView();

        if (recyclerView == null)
            return;

        if (id == null)
            return;

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int idx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(idx++);
            if (cv != null && (recyclerView.getChildViewHolder(cv) != null)) {
                if (recyclerView.getChildViewHolder(cv) instanceof ViewHolder ) {
                    ViewHolder holder = ( ViewHolder ) recyclerView.getChildViewHolder(cv);
                    if (id.equals(holder.mItem.getId())) {
                        if (holder instanceof ImageViewHolder) {
                            (( ImageViewHolder ) holder).updateImage();
                        } else if (holder instanceof PlayerViewHolder) {
                            FileInfo audioFileInfo = (FileInfo) holder.mItem;
                            // If no local file exists, getAbsolutePath throws, and the player is
                            // bound with null in the catch block.
                            File file;
                            try {
                                file = MobileApplication.getInstance().getClientConnector().getFile(audioFileInfo);
                                PlayingFile playingFile = getPlayingFile(file.getAbsolutePath());
                                PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                                playerHolder.bind(playingFile);
                            } catch (Exception e) {
                                ((PlayerViewHolder) holder).bind(null);
                                e.printStackTrace();
                            }
                        } else if (holder instanceof LocationViewHolder) {
                            (( LocationViewHolder ) holder).bind();
                        } else if (holder instanceof LinkViewHolder) {
                            Object[] linkArr = ClientUtils.getLinkMessage( holder.mItem.getId() );
                            if ( linkArr != null ) {
                                (( LinkViewHolder ) holder).bind( linkArr );
                            }
                        } else if (holder instanceof CallsHolder) {
                            (( CallsHolder ) holder).bind();
                        } else if (holder instanceof CallsHolderWithTrunk) {
                            (( CallsHolderWithTrunk ) holder).bind();
                        } else {
                            if ( holder != null )
                                holder.bind();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds each visible BaseHolder that has an item, without touching mValues.
     */
    public void setStarMessages () {
        RecyclerView recyclerView = fragment.getRecyclerView();

        if (recyclerView == null)
            return;

        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int idx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(idx++);
            if (cv != null && (recyclerView.getChildViewHolder(cv) != null)) {
                if (recyclerView.getChildViewHolder(cv) instanceof BaseHolder ) {
                    BaseHolder holder = ( BaseHolder ) recyclerView.getChildViewHolder(cv);
                    if ( holder != null && holder.mItem != null )
                        holder.bind();
                }
            }
        }
    }

    /**
     * Accepts either a MessageInfo or its id as a String. Rebinds the first visible BaseHolder
     * with that id on the UI thread and then returns. Call holders that are not BaseHolders and
     * appear before the match are rebound directly on the calling thread.
     */
    @Override
    public void reloadHolder(Object obj) {
        String messageId = null;

        if (obj instanceof MessageInfo)
            messageId = (( MessageInfo ) obj).getId();
        else
            messageId = ( String ) obj;

        if (fragment.getRecyclerView() == null)
            return;

        LinearLayoutManager manager = (LinearLayoutManager) fragment.getRecyclerView().getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int idx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(idx++);
            if (cv != null ) {
                ViewHolder holder = ( ViewHolder ) fragment.getRecyclerView().getChildViewHolder(cv);
                if ( holder != null ) {
                    if ( holder instanceof BaseHolder ) {
                        // Rows without an id, and a null messageId, never match.
                        if (holder.mItem.getId() != null && messageId != null) {
                            if (holder.mItem.getId().equals(messageId)) {
                                ViewHolder finalHolder = holder;

                                TimerExecutor.getInstance().runOnUiThread(() -> {
                                    if (finalHolder instanceof ImageViewHolder) {
                                        (( ImageViewHolder ) finalHolder).updateImage();
                                    } else if (finalHolder instanceof PlayerViewHolder) {
                                        FileInfo audioFileInfo = (FileInfo) finalHolder.mItem;
                                        File file;
                                        try {
                                            file = MobileApplication.getInstance().getClientConnector().getFile(audioFileInfo);
                                            PlayingFile playingFile = getPlayingFile(file.getAbsolutePath());
                                            PlayerViewHolder playerHolder = (PlayerViewHolder) finalHolder;
                                            playerHolder.bind(playingFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }  else if (finalHolder instanceof LocationViewHolder) {
                                        (( LocationViewHolder ) finalHolder).bind();
                                    }  else if (finalHolder instanceof LinkViewHolder) {
                                        Object[] linkArr = ClientUtils.getLinkMessage( finalHolder.mItem.getId() );
                                        if ( linkArr != null ) {
                                            (( LinkViewHolder ) finalHolder).bind( linkArr );
                                        }
                                    } else {
                                        if ( finalHolder != null ) {
                                            finalHolder.bind();
                                        }
                                    }
                                });

                                return;
                            }
                        }
                    } else if ( holder instanceof CallsHolder) {
                        (( CallsHolder ) holder).bind();
                    }  else if ( holder instanceof CallsHolderWithTrunk) {
                        (( CallsHolderWithTrunk ) holder).bind();
                    }
                }
            }
        }
    }

    /**
     * Rebinds the first visible BaseHolder whose item status is 3 and stops there. When no such
     * row is visible, every row is refreshed on the UI thread.
     */
    public void reloadHolder() {
        if (fragment.getRecyclerView() == null)
            return;

        LinearLayoutManager manager = (LinearLayoutManager) fragment.getRecyclerView().getLayoutManager();
        int firstItem = manager.findFirstVisibleItemPosition();
        int lastItem = manager.findLastVisibleItemPosition();

        int idx = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            View cv = manager.getChildAt(idx++);
            if (cv != null ) {
                if (fragment.getRecyclerView().getChildViewHolder(cv) != null && fragment.getRecyclerView().getChildViewHolder(cv) instanceof BaseHolder) {
                    BaseHolder holder = ( BaseHolder ) fragment.getRecyclerView().getChildViewHolder(cv);
                    if (holder != null && holder.mItem != null) {
                        if (holder.mItem.getStatus() == 3) {
                            holder.bind();
                            return;
                        }
                    }
                }
            }
        }

        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Drops the listeners set by setOnClickListeners, so a recycled view keeps no ClickListener
     * for its previous holder. Errors on individual views are ignored.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        ArrayList<View> vl = MobileApplication.getInstance().getAllChildren(holder.mView);

        if ( vl != null ) {
            for (View v : vl) {
                try {
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                } catch (Exception e) {

                }
            }
        }

        if ( holder instanceof ImageViewHolder ) {
            (( ImageViewHolder ) holder).recycled ();
        }

        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        // Rows scrolled back into view refresh their image or avatar every time they are attached.
        if ( holder instanceof ImageViewHolder ) {
            (( ImageViewHolder ) holder).updateImage ();
        } else if ( holder instanceof BaseHolder) {
            holder.updateAvatar();
        }

        super.onViewAttachedToWindow(holder);
    }

    /**
     * Slides the view in from the left or out to the right over 300 ms; its visibility changes
     * only when the animation ends.
     */
    private void animateView(View view, boolean show) {
        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), show ? android.R.anim.slide_in_left : android.R.anim.slide_out_right);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if ( show )
                    view.setVisibility(View.VISIBLE);
                else {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.invalidate();
        view.requestLayout();
        view.startAnimation(animation);
    }

    /**
     * Any new message triggers a full background reload; messageId is not used to insert a single
     * row.
     */
    public void addMessage(String messageId) {
        try {
            reloadItems();
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error addMessage : " + e.getMessage());
        }
    }

    /**
     * Finds the first row with messageId, drops its cached bitmap, and slides it out over 500 ms
     * when it is on screen, reloading when the animation ends. The child index is the adapter
     * position minus the first visible position, so row 12 with row 9 visible first is child 3.
     * Rows off screen reload straight away. If starting the animation throws, the view is shown
     * again and the list reloaded.
     */
    public void removeMessage(String messageId) {
        int scrollPos = -1;
        MessageInfo messageInfo = null;

        for (int i = 0; i < getItemCount(); i++) {
            MessageInfo msi = getItem(i);
            if (msi.getId() != null) {
                if (msi.getId().equals(messageId)) {
                    messageInfo = msi;
                    scrollPos = i;
                    break;
                }
            }
        }

        if (messageInfo != null) {
            MobileApplication.getInstance().getImageCache().removeBitmap(messageInfo.getId());

            int firstPosition = (( LinearLayoutManager ) fragment.getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
            int position = scrollPos - firstPosition;
            fixedPosition = scrollPos;

            MessageInfo finalMessageInfo = messageInfo;
            View view = fragment.getRecyclerView().getChildAt(position);
            if (view != null) {
                try {
                    Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), android.R.anim.slide_out_right);
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The view is set to GONE as the animation starts; the reload runs
                            // when the animation ends.
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            TimerExecutor.getInstance().runOnUiThread(() -> {
                                if (view != null) {
                                    try {
                                        onDeletedMessage(finalMessageInfo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    fragment.getRecyclerView().getChildAt(position).startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                    TimerExecutor.getInstance().runOnUiThread(() -> {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                            try {
                                reloadItems();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                reloadItems();
            }
        }
    }

    /**
     * On a new thread, strips one trailing space, tab, quote, comma, carriage return, apostrophe
     * or closing parenthesis. It tries YouTube's oEmbed when the text contains "youtu" and
     * otherwise scrapes the page. A preview image is downloaded, scaled to fit half of
     * ImageCache.maxImageSize in each dimension when larger, and cached under the message id. The
     * preview array is stored with ClientUtils.setLinkMessage and the row rebound after 300 ms.
     * Exceptions end the attempt without logging.
     */
    private void getLinkView(MessageInfo messageInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = messageInfo.getContent();
                    if (url.length() > 0) {
                        int lastIndex = url.length() - 1;
                        char lastChar = url.charAt( lastIndex );
                        // Only one trailing character is removed, so text ending in ")," keeps its
                        // parenthesis.
                        if (lastChar == 0x20 || lastChar == 0x9 || lastChar == '"' || lastChar == ',' || lastChar == '\r' || lastChar == '\'' || lastChar == ')')
                            url = url.substring( 0, lastIndex );
                    }
                    final String code = messageInfo.getId();
                    String[] result = null;

                    if ( url.indexOf("youtu") != -1 ) {
                        String videoUrl = getUrl ( url );
                        if ( videoUrl != null )
                            result = getYoutubeData ( URLEncoder.encode ( videoUrl, "UTF-8" ) );
                    }

                    // A failed oEmbed lookup, or a text without "youtu", falls back to scraping
                    // the URL extracted from the same text.
                    if ( result == null ) {
                        url = getUrl ( url );
                        result = getTitles ( url );
                    }

                    if ( result != null ) {
                        // The image is fetched only when the preview names one; a failed download
                        // still stores the title and description.
                        if ( result[WEB_IMAGE] != null && result[WEB_IMAGE].length() != 0 ) {
                            Bitmap bmp = getImageBitmap(result[WEB_IMAGE]);
                            if (bmp != null) {
                                if (bmp.getWidth() > ImageCache.maxImageSize / 2 || bmp.getHeight() > ImageCache.maxImageSize / 2) {
                                    bmp = ScalingUtilities.createScaledBitmap(bmp, ImageCache.maxImageSize/2, ImageCache.maxImageSize/2, ScalingUtilities.ScalingLogic.FIT);
                                }

                                MobileApplication.getInstance().getImageCache().putBitmap(code, bmp);
                            }
                        }
                        ClientUtils.setLinkMessage( code, result );

                        // The rebind is posted on mHandler, so it runs on the looper the adapter
                        // was created on, not on this worker thread.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    reloadHolder( messageInfo );
                                } catch ( Exception e) {
                                    ClientApplication.errorToLog( e );
                                }
                            }
                        },300);
                    }
                } catch ( Exception e ) {

                }
            }
        }).start();
    }

    private String getUrl(String data) {
        String url = null;

        int startIndex = data.indexOf("http://");
        if (startIndex == -1) {
            startIndex = data.indexOf("https://");

            if (startIndex == -1) {
                startIndex = data.indexOf("www.");
            }

            if (startIndex == -1) {
                return null;
            }
        }

        int stopIndex = data.indexOf(" ", startIndex);

        if (startIndex == 0 && stopIndex == -1) {
            url = data;
        } else if (stopIndex != -1) {
            if (startIndex < stopIndex)
                url = data.substring(startIndex, stopIndex);
            else {
                url = data.substring(stopIndex);
            }
        } else
            url = data.substring(startIndex);

        if ( url.startsWith("www.") )
            url = "http://" + url;

        return url.trim();
    }

    /**
     * Fetches and parses the page with Jsoup and fills in the title, description and image. The
     * description comes from og:description, or else from the last meta whose name contains
     * "description". The image comes from the first og:image, else the last meta whose name
     * contains "image", else the first acceptable img. Returns null if the fetch fails; failures
     * later on return whatever the array holds so far.
     */
    private String[] getTitles ( String site ) {
        String[] result = null;

        Document document = null;
        try {
            document = Jsoup.connect(site).get ();

            Elements metas = document.head().getElementsByAttribute("property");

            result = new String [WEB_DATA_SIZE];
            result [WEB_TITLE] = document.title();

            String image = null;
            String description = null;

            for (Element e:metas) {
                String prop = e.getElementsByAttribute("property").toString();

                if (prop.indexOf("og:description") != -1) {
                    prop = prop.substring(0, (prop.length() - 2));

                    int lastq = prop.lastIndexOf("\"");

                    description = prop.substring(lastq+1);
                } else if (prop.indexOf("og:image") != -1 && image == null) {
                    prop = prop.substring(0, (prop.length() - 2));

                    int lastq = prop.lastIndexOf("\"");

                    image = prop.substring(lastq+1);
                }
            }

            if ( description != null )
                result[WEB_DESCRIPTION] = description;
            else {
                Elements linkDescription = document.select("meta");
                for (Element e : linkDescription) {
                    String prop = e.attr("name");
                    if (prop.indexOf("description") != -1) {
                        description = e.attr("content");
                    }
                }

                result[WEB_DESCRIPTION] = description;
            }

            if ( image != null ) {
                result[WEB_IMAGE] = image;
            } else {
                Elements linkImege = document.select("meta");
                for (Element e : linkImege) {
                    String prop = e.attr("name");
                    if (prop.indexOf("image") != -1) {
                        image = e.attr("content");
                    }
                }

                if ( image != null ) {
                    result[WEB_IMAGE] = image;
                } else {
                    image = getFirstImage(document);
                    if ( image != null )
                        result[WEB_IMAGE] = image;
                }
            }
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Opens the URL with URLConnection and decodes the stream. Returns null on any failure, or
     * when BitmapFactory cannot decode the data.
     */
    private Bitmap getImageBitmap(String imageUrl) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedInputStream buf = null;

        try {
            URL url = new URL ( imageUrl );

            URLConnection cs = url.openConnection();
            cs.connect ();
            in = cs.getInputStream ();
            buf = new BufferedInputStream(in);
            bitmap = BitmapFactory.decodeStream(buf);
            buf.close();
            in.close();
        } catch (Exception e) {
            // DO NOTHING
        }

        return bitmap;
    }

    /**
     * Aspect ratio of width over height; for example, 640x480 gives about 1.333. A zero height
     * yields infinity or NaN, because the division is done in double.
     */
    private double getWidth( Bitmap bmp ) {
        int h = bmp.getHeight();

        return ( double ) bmp.getWidth() / h;
    }

    /**
     * Returns the absolute src of the first img that matches none of the listed host or path
     * patterns. Returns null when the page has no images or every image matches a pattern.
     */
    private String getFirstImage(Document doc) {
        String src = null;

        try {
            Elements images = doc.getElementsByTag("img");

            for (Element image : images) {
                src = image.absUrl("src");

                if ( src.contains("doubleclick.net") || src.contains("feedburner.com") ||  src.contains("feedsportal.com") || src.contains("/ads/") || src.contains("//ads.") ) {
                    src = null;
                } else {
                    System.out.println("src attribute is : " + src);
                    return src;
                }
            }
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }

        return src;
    }

    /**
     * Queries YouTube's oEmbed endpoint with the already URL-encoded video URL and reads title,
     * author_name (stored as the description) and thumbnail_url. Returns null if the request or
     * the JSON parsing fails or any key is missing. The connection manager is shut down in every
     * case.
     */
    public String [] getYoutubeData(String embedUrl) {
        String [] resultArr = null;

        HttpClient client = new DefaultHttpClient ();

        client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

        HttpGet request = new HttpGet("https://www.youtube.com/oembed?url=" + embedUrl + "&format=json");

        String result = null;

        try {
            HttpResponse response = client.execute(request);

            HttpEntity httpEntity = response.getEntity();

            result = EntityUtils.toString(httpEntity);

            JSONObject resultJson = new JSONObject(result);

            resultArr = new String [WEB_DATA_SIZE];
            resultArr [WEB_TITLE] = resultJson.getString("title");
            resultArr [WEB_DESCRIPTION] = resultJson.getString("author_name");
            resultArr [WEB_IMAGE] = resultJson.getString("thumbnail_url");
        } catch(Exception ex) {

        }

        client.getConnectionManager().shutdown();

        return resultArr;
    }

    public void displaySendView ( ) {
        (( RingotelChatActivity ) fragment.getActivity()).displayView( 3 );
    }

    /**
     * Sends the delete request and removes the stored client setting keyed by the message id;
     * mValues is not changed here.
     */
    public void deleteMessage ( MessageInfo messageInfo ) {
        SendRequest.deleteMessage( fragment.getActivity(), sessionInfo, messageInfo);
        ClientSettings.removeParameter( messageInfo.getId() );
    }

    public void forwardEmail ( MessageInfo emailInfo ) {
        email ( emailInfo, false );
    }

    public void replyEmail ( MessageInfo emailInfo ) {
        email ( emailInfo, true );
    }

    /**
     * Opens the reply screen with the session and the email; reply selects EMAIL_REPLY, otherwise
     * EMAIL_REPLY_FORWARD. Nothing happens when there is no session.
     */
    public void email ( MessageInfo emailInfo, boolean reply ) {
        if ( sessionInfo != null ) {
            Intent intent = new Intent(fragment.getActivity(), EmailReplyActivity.class);
            intent.putExtra("sessionInfo", sessionInfo);
            intent.putExtra("emailInfo", emailInfo);
            intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, reply ? EmailBaseActivity.EMAIL_REPLY : EmailBaseActivity.EMAIL_REPLY_FORWARD );
            fragment.getActivity().startActivity(intent);
        }
    }

    /**
     * Opens the email form in view mode, expecting a result under request code 48; failures are
     * logged.
     */
    public void viewEmail ( MessageInfo emailInfo ) {
        try {
            Intent intent = new Intent(fragment.getActivity(), EmailFormActivity.class);
            intent.putExtra("emailInfo", emailInfo);
            intent.putExtra("sessionInfo", sessionInfo);
            intent.putExtra("view", true);
            intent.putExtra("isQueue", true);
            fragment.getActivity().startActivityForResult(intent, 48);
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
    }

    /**
     * On a worker thread, accepts the chat request, and if that throws, falls back to the session
     * found by message id. Emails then open the reply screen in assign mode, and other messages
     * broadcast OPEN_SESSION with the session id. If no session is found, nothing opens.
     */
    public void assignMessage(MessageInfo mi) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo sessionInfo = null;

                try {
                    sessionInfo = MobileApplication.getInstance().acceptChatRequest( mi );
                } catch (Exception e) {
                    try {
                        sessionInfo = ClientSingleton.getClassSingleton().getSessionInfoByMessageId(mi.getId());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    }
                }

                if (sessionInfo != null ) {
                    if (mi instanceof EmailInfo) {
                        Intent intent = new Intent(fragment.getActivity(), EmailReplyActivity.class);
                        intent.putExtra("sessionInfo", sessionInfo);
                        intent.putExtra("emailInfo", mi);
                        intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, EmailBaseActivity.EMAIL_REPLY_ASSIGN);
                        getContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", sessionInfo.getSessionId());
                        getContext().sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void showCallDetails(MessageInfo mi) {
        mClickListener.onRecordDetailsCall(mi);
    }
}
