package smile.ringotel.it.fragments.fragment_sessions.holder;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends BaseViewHolder {

    public LinearLayout tlSessionCall;
    public LinearLayout tlAvatarCall;
    private AvatarImageView ivAvatar;
    public LinearLayout llSessionState;
    public LinearLayout llGroup;
    public LinearLayout llState;
    private MyImageView ivSessionState;
    private MyImageView ivSessionGroupState;
    public TextView tvUserName;
    public LinearLayout trLastMessage;
    public TextView tvLastMessage;
    private LinearLayout llSearchMessage;
    private TextView tvSearchMessage;
    public TextView tvLastMessageTime;
    public TextView tvNewMessages;
    public TextView tvDnD;
    public LinearLayout llMainPanel;
    private MyImageView ivOpaque;
    private MyImageView ivCallResult;
    public LinearLayout llCallResult;
    private MyImageView ivMessageReaded;
    private TextView tvLabel;

    private SessionsFragment.OnListFragmentInteractionListener mListener;

    public ViewHolder(View view) {
        super(view);
        tvLabel = view.findViewById(R.id.tvLabel);
    }

    public ViewHolder(View view, SessionsFragment.OnListFragmentInteractionListener listener) {
        super(view);

        mListener = listener;

        setView(view);

        tlSessionCall = view.findViewById(R.id.llSessionCall);
        tlAvatarCall = view.findViewById(R.id.tlAvatarCall);
        setImageView(tlAvatarCall);
        ivAvatar = view.findViewById(R.id.ivAvatar);

        llSessionState = view.findViewById(R.id.llSessionState);
        llGroup = view.findViewById(R.id.llGroup);
        llState = view.findViewById(R.id.llState);
        ivSessionState = view.findViewById(R.id.ivSessionState);
        ivSessionGroupState = view.findViewById(R.id.ivSessionGroupState);
        tvUserName = view.findViewById(R.id.tvUserName);
        trLastMessage = view.findViewById(R.id.llLastMessage);
        tvLastMessage = view.findViewById(R.id.tvLastMessage);
        llSearchMessage = view.findViewById(R.id.llSearchMessage);
        tvSearchMessage = view.findViewById(R.id.tvSearchMessage);
        tvLastMessageTime = view.findViewById(R.id.tvLastMessageTime);
        tvNewMessages = view.findViewById(R.id.tvNewMessages);
        tvDnD = view.findViewById(R.id.tvDnD);
        llMainPanel = view.findViewById(R.id.llMainPanel);

        ivOpaque = view.findViewById(R.id.ivOpaque);
        ivCallResult = view.findViewById(R.id.ivCallResult);
        llCallResult = view.findViewById(R.id.llCallResult);

        ivMessageReaded = view.findViewById(R.id.ivMessageReaded);
    }

    public void setLastMessage() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            getItem().ifPresent(info -> {
                Object sessionMessage = SessionInfoUtils.getLastMessage(true, info);
                String sessionMessageTime = SessionInfoUtils.getLastMessageTime(true, info);
                int sessionMessageResult = SessionInfoUtils.getMessageResult(info);

                if (mListener.isCompactSearchViewMode()) {
                    if (trLastMessage.getVisibility() != View.VISIBLE) {
                        trLastMessage.setVisibility(View.VISIBLE);
                    }
                    if (llSearchMessage.getVisibility() != View.GONE) {
                        llSearchMessage.setVisibility(View.GONE);
                    }

                    if (sessionMessage != null) {
                        String msgText = getMessageContent(sessionMessage.toString());
                        MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvLastMessage, msgText);
                    }
                } else {
                    if (trLastMessage.getVisibility() != View.GONE) {
                        trLastMessage.setVisibility(View.GONE);
                    }
                    if (llSearchMessage.getVisibility() != View.VISIBLE) {
                        llSearchMessage.setVisibility(View.VISIBLE);
                    }

                    if (sessionMessage != null) {
                        String msgText = getMessageContent(sessionMessage.toString());
                        MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvSearchMessage, msgText);
                    }
                }

                tvLastMessageTime.setText(sessionMessageTime);

                if (sessionMessageResult != -1) {
                    MobileApplication.setSvgToView(ivCallResult, sessionMessageResult);
                    if (llCallResult.getVisibility() != View.VISIBLE) {
                        llCallResult.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llCallResult.getVisibility() != View.INVISIBLE) {
                        llCallResult.setVisibility(View.INVISIBLE);
                    }
                }
            });
        });
    }

    @Override
    public void bind() {
        if (getItem().isPresent() && getItem().get() instanceof SessionsListHeader) {
            tvLabel.setText(getItem().get().toString());
            return;
        }

        if (getLastMessage() != null
                && getLastMessage() instanceof MessageInfoDay) {
            return;
        }

        setListeners();

        MobileApplication.setSvgToView(ivMessageReaded, R.raw.message_read);

        nameChanged();
        noDisturb();
        setNewCount();
        setLastMessageStatus();
        setSessionState();
        setLastMessage();
    }

    private void setListeners() {
        if (tlAvatarCall != null) {
            tlAvatarCall.setOnClickListener(null);
            tlAvatarCall.setOnClickListener(v -> {
                if (mListener != null) {
                    getItem().ifPresent(info -> mListener.onAvatarPressed(info));
                }
            });
        }

        getView().setOnClickListener(null);
        getView().setOnClickListener(l -> {
            if (mListener != null) {
                getItem().ifPresent(info -> {
                    boolean waitAuth = MobileApplication.getInstance().ifContactWaitAuth(info);
                    if (!waitAuth) {
                        if (mListener.isCompactSearchViewMode()) {
                            mListener.onListFragmentInteraction(info);
                        } else {
                            MessageInfo msgInfo = info.getLastChatMessage();
                            if (msgInfo != null) {
                                mListener.onListFragmentInteraction(info, msgInfo);
                            } else {
                                mListener.onListFragmentInteraction(info);
                            }
                        }
                    }
                });
            }
        });

        getView().setOnLongClickListener(null);
        getView().setOnLongClickListener(l -> {
            if (mListener != null) {
                getItem().ifPresent(info -> mListener.onListLongPressed(info));
            }
            return false;
        });
    }

    public void updateLastMessage() {
        setListeners();
        nameChanged();
        setLastMessage();
        setLastMessageStatus();
        setNewCount();
        setSessionState();
    }

    public void nameChanged() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            getItem().ifPresent(info -> {
                MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvUserName, getItem().get().toString());
            });
        });
    }

    private void avatarOnAttach() {
        if (getLastMessage() != null
                && getLastMessage() instanceof MessageInfoDay) {
            return;
        }

        updateAvatar();
    }

    private MessageInfo getLastMessage() {
        AtomicReference<MessageInfo> lastMessage = new AtomicReference<>(null);

        getItem().ifPresent(info -> {
            if (info.getLastChatMessage() != null) {
                lastMessage.set(info.getLastMessage());
            } else {
                lastMessage.set(info.getLastMessage());
            }
        });
        return lastMessage.get();
    }

    @Override
    public void updateAvatar() {

        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {
                if (ivAvatar.getVisibility() != View.VISIBLE) {
                    ivAvatar.setVisibility(View.VISIBLE);
                }

                if (getItem().isPresent() && getItem().get().getStatus() == -1) {
                    int res_logo = ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher");
                    Bitmap bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(res_logo);
                    ivAvatar.setImageBitmap(bm);
                } else {
                    ivAvatar.setObjectInfo(getItem().get(), mListener.isCompactSearchViewMode());
                }
            } catch (Exception e) {
            }
        });
    }

    public void setNewCount() {

        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {
                int newMessages = getItem().isPresent() ?
                        getItem().get().getNewMessagesCount() - getItem().get().getMissedCallsCount() : 0;
                if (newMessages > 0) {
                    tvNewMessages.setText(String.valueOf(newMessages));
                    if (tvNewMessages.getVisibility() != View.VISIBLE) {
                        tvNewMessages.setVisibility(View.VISIBLE);
                    }
                    if (ivMessageReaded.getVisibility() != View.GONE) {
                        ivMessageReaded.setVisibility(View.GONE);
                    }
                } else {
                    if (tvNewMessages.getVisibility() != View.GONE) {
                        tvNewMessages.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setLastMessageStatus() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (tvNewMessages.getVisibility() == View.GONE) {
                boolean readed = getItem().isPresent() ?
                        SessionInfoUtils.isMessageReaded(getItem().get()) :
                        false;
                if (readed) {
                    if (ivMessageReaded.getVisibility() != View.VISIBLE) {
                        ivMessageReaded.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ivMessageReaded.getVisibility() != View.GONE) {
                        ivMessageReaded.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void dispose() {
    }

    public void updateSessionState() {
        setSessionState();
    }

    private void setSessionState() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            getItem().ifPresent(info -> {
                if (!info.isGroup()) {
                    boolean dnd = false;
                    if (!info.getParties().isEmpty() && info.getParties().get(0).getState() == 3) {
                        dnd = true;
                    }

                    if (dnd) {
                        if (tvDnD.getVisibility() != View.VISIBLE) {
                            tvDnD.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvDnD.getVisibility() != View.GONE) {
                            tvDnD.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (tvDnD.getVisibility() != View.GONE) {
                        tvDnD.setVisibility(View.GONE);
                    }
                }

                SessionInfo holderSession;
                if (mListener.isCompactSearchViewMode()) {
                    holderSession = info;
                } else {
                    holderSession = ClientSingleton.getClassSingleton().getSessionInfo(info.getSessionId());
                    if (holderSession == null) {
                        holderSession = info;
                    }
                }

                int res = SessionInfoUtils.getIvSessionState(holderSession);

                int size = ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay() ? 25 : 45;
                if (ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                    size = 30;
                }

                if (res != -1) {
                    if (llState.getVisibility() != View.VISIBLE)
                        llState.setVisibility(View.VISIBLE);
                    if (llGroup.getVisibility() != View.GONE)
                        llGroup.setVisibility(View.GONE);

                    if (holderSession.getStatus() == 0 || holderSession.getStatus() == 1) {
                        if (holderSession.getParties().size() == 1) {
                            MobileApplication.setSvgToView(ivSessionState, res);
                        } else {
                            MobileApplication.setSvgToView(ivSessionState, res, size);
                        }
                    } else {
                        MobileApplication.setSvgToView(ivSessionState, res, size);
                    }
                } else {
                    if (llState.getVisibility() != View.GONE)
                        llState.setVisibility(View.GONE);
                    if (llGroup.getVisibility() != View.VISIBLE)
                        llGroup.setVisibility(View.VISIBLE);

                    if (holderSession.isGroup()) {
                        int resLogo = ClientSingleton.getClassSingleton().getRawResourceId("ava_group");
                        MobileApplication.setSvgToView(ivSessionGroupState, resLogo, size);
                    } else {
                        MobileApplication.setSvgToView(ivSessionGroupState, size);
                    }
                }
            });
        });
    }

    public void noDisturb() {
        var ref = new Object() {
            boolean dnd;
        };

        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (getItem().isPresent() && getItem().get().getProperty("nodisturb") != null) {
                ref.dnd = (Boolean) getItem().get().getProperty("nodisturb");
            } else {
                ref.dnd = false;
            }
            if (ref.dnd) {
                ivOpaque.setVisibility(View.VISIBLE);
                ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivOpaque, ClientSingleton.getClassSingleton().getRawResourceId("ic_volume_off"));
            } else {
                ivOpaque.setVisibility(View.GONE);
                ivOpaque.setImageBitmap(null);
                ivOpaque.setImageDrawable(null);
            }
        });
    }

    private String getMessageContent(String text) {
        if (text.length() < 90) {
            return text;
        }

        String searchText = mListener.getInputTextFromSearchEditText();

        // обрезаем текст
        if (text.length() > 90) {

            int indexOfSearchText = text.toLowerCase().indexOf(searchText.toLowerCase());
            if (indexOfSearchText < 90 - searchText.length()) { // текст находится вначале, поэтому выводим строку с первого символа
                text = text.substring(0, 90) + "...";
            } else {
                int cropBegin = indexOfSearchText - 20;
                int cropEnd = indexOfSearchText + 90;

                if (cropEnd > text.length() - 1) {
                    cropBegin = text.length() - 90; // берем слово с конца
                    cropEnd = text.length() - 1;
                }

                text = "..." + (text.substring(cropBegin, cropEnd)) + "...";
            }
        }
        return text;
    }
}
