/*
 * Binds one call message into the activity-row layout, computing its label, icon and channel text
 * off the main thread and applying them on it. bind first disposes any earlier subscription. It
 * then moves to the client's scheduler to classify the call by message type and duration and to
 * extract the channel. Finally it switches to the main thread to parse the owner text and fill the
 * views. The Disposable is the only state carried between binds; onViewRecycled drops it so a late
 * result from an old bind cannot land on a reused row.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import org.json.JSONException;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class CallHistoryHolder extends RecyclerView.ViewHolder {
    private final TextView tvType;
    private final TextView tvActivityDate;
    private final TextView tvActivityTime;
    private final TextView tvChannel;
    private final TextView tvSubject;
    private final TextView tvOwner;
    /**
     * Icon view, replaced on every completed bind.
     */
    public MyImageView ivDesc;
    /**
     * Subscription from the latest bind; null before the first bind and after onViewRecycled.
     */
    private Disposable disposable;

    public CallHistoryHolder(@NonNull View view) {
        super(view);
        tvType = view.findViewById(R.id.tvType);
        tvActivityDate = view.findViewById(R.id.tvActivityDate);
        tvActivityTime = view.findViewById(R.id.tvActivityTime);
        tvChannel = view.findViewById(R.id.tvChannel);
        tvSubject = view.findViewById(R.id.tvSubject);
        tvOwner = view.findViewById(R.id.tvOwner);
        ivDesc = view.findViewById(R.id.ivDesc);
    }

    public void bind(final MessageInfo messageInfo) {
        // Must run first: without it, two overlapping binds on a reused holder could finish in
        // either order, and the older message would overwrite the newer one.
        onViewRecycled();
        // Nothing is cleared before subscribing, so the views keep their previous content until
        // the main-thread step runs.
        disposable = Observable.just(true)
                .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .flatMap(aBoolean -> {
                    int duration = messageInfo.getCallDuration();
                    String _type;
                    ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
                    Bitmap iconDesc;

                    // Types 1, 2 and 5 count as incoming, 12 always as missed, and every other
                    // type as outgoing; for incoming and outgoing, a duration of zero or less
                    // makes the row a missed call. E.g. type 2 with 65 seconds shows the incoming
                    // label plus the duration, while type 12 with 65 seconds shows missed.
                    if (messageInfo.getType() == 1 || messageInfo.getType() == 2 || messageInfo.getType() == 5) {
                        if (duration > 0) {
                            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message1"));
                            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("incoming_phone"));
                            if (messageInfo.getCallDuration() > 0) {
                                // getCallDuration is in seconds, so it is scaled to milliseconds
                                // here.
                                _type += " (" + ClientSingleton.getLifeTimeString(messageInfo.getCallDuration() * 1000L) + ")";
                            }
                        } else {
                            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
                            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("missed_phone"));
                        }
                    } else {
                        if (messageInfo.getType() != 12) {
                            if (duration > 0) {
                                _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message2"));
                                iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("outgoing_phone"));
                                if (messageInfo.getCallDuration() > 0) {
                                    _type += " (" + ClientSingleton.getLifeTimeString(messageInfo.getCallDuration() * 1000L) + ")";
                                }
                            } else {
                                _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
                                iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("missed_phone"));
                            }
                        } else {
                            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
                            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("missed_phone"));
                        }
                    }
                    String channel = "";
                    try {
                        // The channel is the parser's display string cut at the first "$", e.g.
                        // "Queue$7" becomes "Queue". On a JSONException it stays empty, and the
                        // main-thread step hides the channel line.
                        channel = JsonMessageParser.getMessageString(messageInfo.getContent(), messageInfo.getStatus(), false).first;
                        if (channel.contains("$")) channel = channel.substring(0, channel.indexOf("$"));
                    } catch (JSONException ignored) {
                    }
                    // Label and channel travel as the inner pair, and the icon as the outer pair's
                    // second value.
                    return Observable.just(Pair.create(Pair.create(_type, channel), iconDesc));
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(iconDescPair -> {
                    try {
                        // The owner is parsed on the main thread. If parsing fails, the owner text
                        // is cleared.
                        String owner = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
                        this.tvOwner.setText(owner.trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.tvOwner.setText("");
                    }
                    this.tvType.setText(iconDescPair.first.first);
                    this.ivDesc.setImageBitmap(iconDescPair.second);
                    final String channel = iconDescPair.first.second;
                    if (!channel.isEmpty()) {
                        this.tvChannel.setVisibility(View.VISIBLE);
                        this.tvChannel.setText(channel);
                    } else {
                        this.tvChannel.setVisibility(View.GONE);
                    }
                    // This holder never shows a subject line.
                    this.tvSubject.setVisibility(View.GONE);
                    this.tvActivityDate.setText(ClientSingleton.getClassSingleton().getDateLabel(messageInfo.getTime()));
                    this.tvActivityTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(messageInfo.getTime()));
                });
    }

    /**
     * Can be called any number of times; after the first call it does nothing further.
     */
    public void onViewRecycled() {
        if (disposable != null) disposable.dispose();
        disposable = null;
    }
}
