/*
 * Shows a chat session's other parties as a checkable list and sends the typed message to the
 * numbers picked for them. onCreate resolves the session from the "sessionId" argument.
 * onCreateView wires the send button and hands the list to
 * GetSelNumberFromContactsRecyclerViewAdapter, which reads the session back through getSessionInfo
 * and records picks in the static checkedItems map. The send button passes a copy of that map,
 * user id to chosen number value, to the host RingotelChatActivity captured in onAttach.
 * updateData, updateHolder and selectAllContacts let the host refilter the list, refresh avatars
 * and toggle the single-number contacts.
 */
package smile.ringotel.it.sessions.chat.getselectednumbersforsms;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.audio.AudioCaller;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.holder.SelNumberFromContactViewHolder;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class GetSelNumberFromContactsFragment extends Fragment {

    /**
     * The argument passing the session id
     */
    private static final String ARG_SESSION_ID = "sessionId";

    /**
     * The argument passing message
     */
    private static final String ARG_MESSAGE = "message";

    private GetSelNumberFromContactsRecyclerViewAdapter addToChatAdapter;

    private SessionInfo sessionInfo;

    private RingotelChatActivity chatActivity;

    private ObservableRecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private TextView etChatMessage;

    private String message;

    /**
     * Maps a party's user id, as given by ClientSingleton.getUserID, to the number value picked
     * for it. Being static, it is one map shared by every instance of this fragment. The adapter
     * writes to it directly and the send listeners read it.
     */
    public static HashMap<String, String> checkedItems = new HashMap<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetSelNumberFromContactsFragment() {
    }

    /**
     * Both values go into the fragment arguments, so they are still there when the fragment
     * manager recreates the fragment; onCreate reads them back.
     */
    @SuppressWarnings("unused")
    public static GetSelNumberFromContactsFragment newInstance(String sessionId, String message) {
        GetSelNumberFromContactsFragment fragment = new GetSelNumberFromContactsFragment();
        Bundle args = new Bundle();
        // The "sessionId" key is stored under ARG_SESSION_ID. onCreate reads the session id back
        // under the same constant.
        args.putString(ARG_SESSION_ID, sessionId);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String sessionId = getArguments().getString(ARG_SESSION_ID);

            Log.e(getClass().getSimpleName(), "sessionId = " + sessionId);
            if (sessionId != null) {
                sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
                Log.e(getClass().getSimpleName(), "sessionInfo = " + sessionInfo);
            }

            // The message is used only to prefill the text field in onCreateView.
            message = getArguments().getString(ARG_MESSAGE);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_number_from_contacts_fragment_list, container, false);

        Context context = view.getContext();

        // Message text
        etChatMessage = (TextView) view.findViewById(R.id.etChatMessage);
        etChatMessage.setText(message);

        // Send SMS button
        MyImageView ibSendSms = view.findViewById(R.id.ibSendSms);

        List sTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS();
        Log.e(getClass().getSimpleName(), "sendSmsOrMessage sTrunks=" + sTrunks);
        // For dialog type 3 the icon depends on the SMS trunk count: with two or more trunks, for
        // example 2, the combined "chat_send_comby" icon is shown, and with one or none
        // "chat_send_sms". Other dialog types show "chat_send_mess".
        if (sessionInfo.getDialogType() == 3) {
            MobileApplication.setSvgToView(ibSendSms, ClientSingleton.getClassSingleton().getRawResourceId(sTrunks.size() > 1 ? "chat_send_comby" : "chat_send_sms"));
        } else {
            MobileApplication.setSvgToView(ibSendSms, ClientSingleton.getClassSingleton().getRawResourceId("chat_send_mess"));
        }

        // A tap sends only when the text is non-empty, at least one number is checked and the host
        // activity is attached, and it passes a null trunk. The map is cloned (a shallow copy), so
        // later checks and unchecks do not change what was handed to the send.
        ibSendSms.setOnClickListener(v -> {
            if (!etChatMessage.getText().toString().isEmpty() && !checkedItems.isEmpty() && chatActivity != null) {
                chatActivity.sendSmsOrMessage((HashMap<String, String>) checkedItems.clone(), null);
            }
        });


        if (sessionInfo.getDialogType() == 3) {
            // Only dialog type 3 gets a long press. It opens a trunk menu built from the same SMS
            // trunk list and sends with the picked trunk, copying the map at the moment of the
            // pick. Returning true consumes the press, so the tap listener does not also fire.
            ibSendSms.setOnLongClickListener(v -> {
                if (!etChatMessage.getText().toString().isEmpty() && !checkedItems.isEmpty() && chatActivity != null) {
                    AudioCaller.showTrunkMenuForSmsMms(
                            chatActivity,
                            new MenuItemValue(sessionInfo.toString(), getString(ClientSingleton.getClassSingleton().getStringResourceId("select_trunk"))),
                            (List) sTrunks.stream().map(trunk -> new MenuItemValue(trunk)).collect(Collectors.toList()),
                            (sipTrunk, number) -> chatActivity.sendSmsOrMessage((HashMap<String, String>) checkedItems.clone(), sipTrunk));
                }
                return true;
            });
        }

        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));

        recyclerView.setThumbColor(this.getResources().getColor(R.color.colorPrimary));

        if (!getResources().getBoolean(R.bool.is_rtl)) {
            recyclerView.setItemViewCacheSize(50);
        }
        recyclerView.setPopupBgColor(this.getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(this.getResources().getColor(R.color.listsColor));

        addToChatAdapter = new GetSelNumberFromContactsRecyclerViewAdapter(GetSelNumberFromContactsFragment.this);

        recyclerView.setAdapter(addToChatAdapter);

        // An empty filter lists every party except the current user.
        addToChatAdapter.updateData("");


        return view;
    }

    public GetSelNumberFromContactsRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RingotelChatActivity; any other host makes this cast throw
        // ClassCastException. chatActivity is what both send listeners call.
        chatActivity = (RingotelChatActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Forwards a search filter to the adapter, where matching is a case-insensitive prefix test on
     * each party's toString.
     */
    public void updateData(String filter) {
        getAddToChatAdapter().updateData(filter);
    }

    public void updateHolder(String userId) {

        // refresh the avatar of every visible holder showing this user
        for (int i = 0; i < getAddToChatAdapter().getValues().size(); i++) {

            // Positions that are not laid out give a null holder and are skipped.
            SelNumberFromContactViewHolder holder = (SelNumberFromContactViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

            if (holder == null) {
                continue;
            }

            ContactInfo contactInfo = holder.mItem;

            if (userId.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                holder.updateAvatar();
            }

        }
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void selectAllContacts() {
        if (addToChatAdapter != null) {
            addToChatAdapter.selectAllContacts();
        }
    }
}
