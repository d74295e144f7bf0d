/*
 * Binds one chat message bubble: its drawable, sender label, star and edited markers, time or
 * countdown, delivery icon, and the message text with quotes, search highlights or underlined
 * links and digit runs. The constructor fixes the bubble width once from the display orientation.
 * setContent and loadingFile read mItem and the isComment value stored by bind(boolean). Links and
 * digit runs found by setContent stay in two lists, which the public getters and isLink/isNumber
 * expose afterwards. A file transfer in progress is drawn by a loading view that is inflated on
 * first use and removed by stopLoading.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.client.ClientUtils;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class BaseHolder extends ViewHolder {

    protected final LinearLayout llPlayer;
    protected final LinearLayout llBackgraund;
    private final LinearLayout llFileLoad;
    private final LinearLayout quote_line;
    private View loadingView;
    private SeekBar seekBarFileLoad;
    private TextView tvFileLoaded;
    private TextView tvFileLenght;

    public final TextView tvOriginator;
    public final TextView tvMessageTime;
    public final TextView tvMessage;
    private final TextView tvQuoteMessage;

    protected final MyImageView ivUpdated;
    private final MyImageView ivDelivered;

    /**
     * Both lists are filled by setContent through checkForLinks, then checkForNumber. They are
     * cleared only when those run, so they describe the last text that went through the link path.
     */
    private final List<String> numbersList = new ArrayList<>();
    private final List<String> linksList = new ArrayList<>();

    private ContactInfo originator;
    /**
     * Stored by bind(boolean) so that loadingFile can later choose the same background as the
     * bubble.
     */
    private boolean isComment;

    public BaseHolder(View view, ChatListViewAdapterR adapter) {
        super(view, adapter);

        llBackgraund = view.findViewById(R.id.llBackground);

        ConstraintLayout messageRowLayout = view.findViewById(R.id.container_body);
        if (messageRowLayout != null) {
            int orientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
            ConstraintSet set = new ConstraintSet();
            set.clone(messageRowLayout);

            // A row whose tag is "left" may take 90% of the row width, and a row with any other
            // tag 75%.
            final double restPart = "left".equals(messageRowLayout.getTag()) ? .9D : .75D;

            // orientation 1 uses the side-dependent width, otherwise half of the row
            if (view.findViewById(R.id.llContent) != null) {
                set.constrainPercentWidth(R.id.llContent, (float) (orientation != 1 ? .5D : restPart));
            } else {
                set.constrainPercentWidth(R.id.llBackground, (float) (orientation != 1 ? .5D : restPart));
            }
            set.applyTo(messageRowLayout);
        }
        llBackgraund.invalidate();

        tvOriginator = view.findViewById(R.id.tvOriginator);
        tvMessageTime = view.findViewById(R.id.tvMessageTime);
        tvQuoteMessage = view.findViewById(R.id.tvQuoteMessage);
        llPlayer = view.findViewById(R.id.llPlayer);

        llFileLoad = view.findViewById(R.id.llFileLoading);
        quote_line = view.findViewById(R.id.quote_line);

        tvMessage = view.findViewById(R.id.tvMessage);

        LinearLayout llCMHeader = view.findViewById(R.id.llCMHeader);
        ivDelivered = view.findViewById(R.id.ivDelivered);
        ivUpdated = view.findViewById(R.id.ivUpdated);
    }

    public ChatListViewAdapterR getAdapter(){
        return chatListViewAdapter;
    }

    @Override
    public void bind() {
        // bind(false) sets the star icon from the lowest bit of the code. checkStar then replaces
        // it with star_yellow and shows it only when the code is exactly 1.
        bind(false);
        checkStar();
    }

    public void bind(boolean isComment) {
        this.isComment = isComment;
        super.bind();

        // A recycled holder may still carry a loading view from an earlier item. That view is
        // removed unless Foreground.filesLoadingList has an entry keyed by this item's hashCode.
        if (Foreground.filesLoadingList.isEmpty() || !Foreground.filesLoadingList.containsKey(mItem.hashCode())) {
            stopLoading(false);
        }

        // Background order: a comment comes first; otherwise lifetime > 0 gives chatsendhidden on
        // either side, else chatreceiver on the right and chatsender on the left. llPlayer and
        // llFileLoad, when present, take the same background. Delivery status is drawn only for
        // comments and right-side rows.
        if (this.isComment) {
            llBackgraund.setBackgroundResource(R.drawable.chatcomment);
            setReadingStatus();

        } else if (isRightSide) {
            if (mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if (llPlayer != null) {
                    llPlayer.setBackgroundResource(R.drawable.chatsendhidden);
                }
                if (llFileLoad != null) {
                    llFileLoad.setBackgroundResource(R.drawable.chatsendhidden);
                }

            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatreceiver);
                if (llPlayer != null) {
                    llPlayer.setBackgroundResource(R.drawable.chatreceiver);
                }
                if (llFileLoad != null) {
                    llFileLoad.setBackgroundResource(R.drawable.chatreceiver);
                }
            }

            setReadingStatus();
        } else {
            if (mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if (llPlayer != null) {
                    llPlayer.setBackgroundResource(R.drawable.chatsendhidden);
                }
                if (llFileLoad != null) {
                    llFileLoad.setBackgroundResource(R.drawable.chatsendhidden);
                }

            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatsender);
                if (llPlayer != null) {
                    llPlayer.setBackgroundResource(R.drawable.chatsender);
                }
                if (llFileLoad != null) {
                    llFileLoad.setBackgroundResource(R.drawable.chatsender);
                }
            }
        }

        // Own messages get the originator_my label. For other senders the label is cleared first,
        // so a recycled row never keeps the previous sender when the lookup fails.
        if (mItem.getSenderId().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
            String originatorLabel = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("originator_my"));
            if (this.isComment) {
                originatorLabel += " (" + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_comment")) + ")";
            }
            tvOriginator.setText(originatorLabel);
        } else {
            if (tvOriginator != null) {
                tvOriginator.setText("");
            }
            try {
                originator = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
                // When the sender id gives no contact, the first party of the session is tried. A
                // failure in that fallback is ignored and leaves originator null.
                if (originator == null && !chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
                    try {
                        originator = MobileApplication.getInstance().getOriginator(chatListViewAdapter.getSessionInfo().getParties().get(0).getUserID());
                    } catch (Exception exc) {
                    }
                }

                if (originator != null && tvOriginator != null) {
                    // A contact whose name equals its user id gets the contact_noauth text instead
                    // of its name.
                    if (originator.getName().equals(ClientSingleton.getClassSingleton().getUserID(originator))) {
                        tvOriginator.setText(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("contact_noauth")));
                    } else {
                        String originatorLabel = originator.toString();
                        if (this.isComment) {
                            originatorLabel += " (" + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_comment")) + ")";
                        }
                        tvOriginator.setText(originatorLabel);
                    }
                }
            } catch (Exception e) {
                // If the lookup fails, the error is logged and the label stays empty.
                ClientApplication.errorToLog(e);
            }
        }


        if (quote_line != null) {
            // The quote bar appears only when the code is exactly 2, the same value setContent
            // uses for quote parsing.
            quote_line.setVisibility(mItem.getCode() == 2 ? View.VISIBLE : View.GONE);
        }

        if (ivSelected != null) {
            MobileApplication.setSvgToView(ivSelected, ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star"));

            // Only the lowest bit of the code is tested here, so a code of 3 also shows the star.
            // A view that is already visible is left as it is.
            if ((mItem.getCode() & 1) == 1) {
                if (ivSelected.getVisibility() == View.GONE) {
                    ivSelected.setVisibility(View.VISIBLE);
                }
            } else {
                ivSelected.setVisibility(View.GONE);
            }
        }

        try {
            // Messages with a lifetime are registered with the adapter and show the time left,
            // expired minus now. Other messages show the send time converted to local time. An
            // exception is printed and leaves the previous time text in place.
            if (mItem.getLifetime() > 0) {
                chatListViewAdapter.addHidenMessage(mItem);
                tvMessageTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(mItem.getExpired() - System.currentTimeMillis()));
            } else {
                tvMessageTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ivUpdated != null) {
            // The edit icon is loaded only when the view is not yet visible, and its bitmap is
            // cleared when it is hidden, so rebinding the same state does no image work.
            if (mItem.getCode() == 512) {
                if (ivUpdated.getVisibility() != View.VISIBLE) {
                    MobileApplication.setSvgToView(ivUpdated, ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_edit"), 20);
                    ivUpdated.setVisibility(View.VISIBLE);
                }

            } else if (ivUpdated.getVisibility() != View.GONE) {
                ivUpdated.setImageBitmap(null);
                ivUpdated.setVisibility(View.GONE);
            }
        }
    }

    private void setReadingStatus() {
        // Status 0 and 3 share the received icon, 4 shows read and -3 shows error. Any other
        // status keeps -1 and clears the icon.
        int resId = -1;
        switch (mItem.getStatus()) {
            case 0:
                resId = R.raw.message_received;
                break;
            case 4:
                resId = R.raw.message_read;
                break;
            case 3:
                resId = R.raw.message_received;
                break;
            case -3:
                resId = R.raw.message_error;
                break;
        }

        if (ivDelivered != null) {
            if (resId == -1) {
                ivDelivered.setImageBitmap(null);
            } else {
                MobileApplication.setSvgToView(ivDelivered, resId);
            }
        }
    }

    public void setContent(String content) {
        // Every occurrence of both markers is replaced with the localized word plus a space,
        // before any quote or search handling.
        content = content.indexOf("added:") > -1
                ? content.replace(
                "added:", MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("added")) + " ")
                : content;

        content = content.indexOf("removed:") > -1
                ? content.replace("removed:", MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("removed")) + " ")
                : content;

        // Quoted content has the form ["quote"]reply. For example, ["abc"]reply gives quotePartEnd
        // 5 and quote_part ["abc. Joining substring(1,1) and substring(2) leaves abc, and the text
        // after the closing "] is shown, here reply. If the parsing throws, the error is logged
        // and tvQuoteMessage still gets the current quote_part.
        if (tvQuoteMessage != null && mItem.getCode() == 2) {
            int quotePartEnd = content.lastIndexOf("\"]");
            if (quotePartEnd != -1) {
                if (quotePartEnd + 1 <= content.length()) {
                    String quote_part = content.substring(0, quotePartEnd);
                    try {
                        quote_part = quote_part.substring(1, content.indexOf("\"")) + quote_part.substring(content.indexOf("\"") + 1);
                        setText(content.substring(quotePartEnd + 2));
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error : BaseHolder mContent " + content + " " + e.getMessage());
                    }
                    tvQuoteMessage.setText(quote_part);
                } else {
                    setText(content.substring(1, quotePartEnd));
                }
            } else {
                setText(content);
            }

        } else if (chatListViewAdapter.getSearchMask() != null && !chatListViewAdapter.getSearchMask().isEmpty()) {
            String mSearchMask = chatListViewAdapter.getSearchMask();
            // The match is case-insensitive and only the first one is highlighted: content "Hello
            // hello" with the mask "hello" colors indexes 0 to 5 only.
            int startSearchPosition = content.toLowerCase().indexOf(mSearchMask.toLowerCase());
            if (startSearchPosition != -1) {
                Spannable word = new SpannableString(content);
                word.setSpan(new BackgroundColorSpan(ContextCompat.getColor(chatListViewAdapter.getContext(), R.color.newMessagesColor)), startSearchPosition, startSearchPosition + mSearchMask.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(chatListViewAdapter.getContext(), R.color.item_title)), startSearchPosition, startSearchPosition + mSearchMask.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                setSpannableText(word);
            } else {
                setText(content);
            }
        } else {
            // Type 10 text is shown plain, with no link or number scan.
            if (mItem.getType() == 10) {
                setText(content);

            } else {
                // Links must be collected before numbers, because checkForNumber drops digit runs
                // already contained in a link.
                checkForLinks(content);
                checkForNumber(content);
                if (numbersList.isEmpty() && linksList.isEmpty()) {
                    setText(content);
                } else {
                    Spannable spanText = new SpannableString(content);
                    if (!numbersList.isEmpty()) {
                        checkForSpans(content, spanText, numbersList);
                    }

                    if (!linksList.isEmpty()) {
                        checkForSpans(content, spanText, linksList);
                    }

                    setSpannableText(spanText);
                }
            }
        }
    }

    public void setSpannableText(Spannable text) {
        tvMessage.setText(text, TextView.BufferType.SPANNABLE);
    }

    public void setMaxLines(int lines) {
        tvMessage.setMaxLines(lines);
    }

    private void setText(String content) {
        tvMessage.setText(content);
    }

    @Override
    public void loadingFile() {

        // Rows without the llFileLoading container skip progress display entirely.
        if (llFileLoad == null) {
            return;
        }

        // The loading view is inflated and added once per holder, with its background chosen by
        // the same rules as bind. Later progress calls reuse it until stopLoading drops it.
        if (loadingView == null) {
            loadingView = chatListViewAdapter.getContext().getLayoutInflater().inflate(R.layout.chat_file_loading, null);

            tvFileLoaded = loadingView.findViewById(R.id.tvFileLoaded);
            tvFileLenght = loadingView.findViewById(R.id.tvFileLenght);
            seekBarFileLoad = loadingView.findViewById(R.id.seekBarFileLoad);

            if (isComment) {
                loadingView.setBackgroundResource(R.drawable.chatcomment);

            } else if (isRightSide) {
                if (mItem.getLifetime() > 0) {
                    loadingView.setBackgroundResource(R.drawable.chatsendhidden);

                } else {
                    loadingView.setBackgroundResource(R.drawable.chatreceiver);
                }
            } else if (mItem.getLifetime() > 0) {
                loadingView.setBackgroundResource(R.drawable.chatsendhidden);

            } else {
                loadingView.setBackgroundResource(R.drawable.chatsender);
            }
            llFileLoad.addView(loadingView);
        }

        // mItem must be a FileInfo here; any other type throws ClassCastException.
        FileInfo fileInfo = (FileInfo) mItem;
        // Bytes are divided by 1,024,000 to give the M values. Example: 2,048,000 loaded of
        // 5,120,000 gives 2.0 and 5.0. Loaded is below length, so 2.0 is shown, and because length
        // is under 10 the bar gets max 500 and progress 200. When loaded exceeds length, loaded
        // minus length is shown instead.
        double loaded = fileInfo.getLoadedBytes() / 1.024E06;
        double length = fileInfo.getFileLength() / 1.024E06;

        String loadedStr = ClientSingleton.getClassSingleton().roundTwoDecimals(loaded - length < 0 ? loaded : loaded - length) + " M";
        String lenghtStr = ClientSingleton.getClassSingleton().roundTwoDecimals(length) + " M";

        // Scaling by 100 gives small files more than a handful of steps once the values are cast
        // to int. The text labels were built before this scaling.
        if (length < 10) {
            length *= 100;
            loaded *= 100;
        }
        tvFileLenght.setText(lenghtStr);
        seekBarFileLoad.setMax((int) length);
        seekBarFileLoad.setProgress((int) (loaded - length < 0 ? loaded : loaded - length));
        tvFileLoaded.setText(loadedStr);
    }

    public void stopLoading(boolean finish) {
        // Removes every child of llFileLoad and drops the references, so the next loadingFile
        // inflates a fresh view. Exceptions here are ignored.
        if (loadingView != null) {
            try {
                llFileLoad.removeAllViews();
                loadingView = null;
                tvFileLoaded = null;
                tvFileLenght = null;
                return;
            } catch (Exception exc) {
            }
        }
    }

    public void checkStar() {
        if (ivSelected == null) {
            return;
        }
        // Overwrites the icon set in bind with star_yellow, then requests a layout because the
        // visibility may have changed.
        MobileApplication.setSvgToView(ivSelected, ClientSingleton.getClassSingleton().getRawResourceId("star_yellow"));

        if (mItem.getCode() == 1) {
            if (ivSelected.getVisibility() == View.GONE) {
                ivSelected.setVisibility(View.VISIBLE);
            }
        } else {
            ivSelected.setVisibility(View.GONE);
        }
        mView.requestLayout();
    }

    private void checkForLinks(String messageText) {
        linksList.clear();
        linksList.addAll(ClientUtils.bindLink(messageText));
    }

    private void checkForNumber(String messageText) {
        numbersList.clear();
        // Runs of 4 to 20 digits count as numbers, but a run is skipped when any link string
        // contains it. Example: "call 12345" adds 12345, while inside the link site.com/12345 the
        // same run is dropped.
        Pattern p = Pattern.compile("\\d{4,20}");
        Matcher m = p.matcher(messageText);
        while (m.find()) {
            String number = m.group();
            if (linksList.isEmpty()) {
                numbersList.add(number);

            } else {
                boolean inLink = false;
                for (String link : linksList) {
                    if (link.contains(number)) {
                        inLink = true;
                        break;
                    }
                }
                if (!inLink) {
                    numbersList.add(number);
                }
            }
        }
    }

    public List<String> getLinksList() {
        return linksList;
    }

    /**
     * Exact, case-sensitive match against the strings found by the last link scan.
     */
    public boolean isLink(String text) {
        return linksList.contains(text);
    }

    public List<String> getNumbersList() {
        return numbersList;
    }

    public boolean isNumber(String number) {
        return numbersList.contains(number);
    }

    private void checkForSpans(String content, Spannable spanText, List<String> items) {
        int start = 0;
        for (String link : items) {
            // Each item is searched case-insensitively from the end of the previous hit, so
            // repeated strings underline successive occurrences. If an item is missing, start
            // becomes -1, which indexOf treats as 0, so the next search starts again at the
            // beginning.
            start = content.toLowerCase().indexOf(link.toLowerCase(), start);
            if (start != -1) {
                spanText.setSpan(new UnderlineSpan(), start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += link.length();
            }
        }
    }

    /**
     * Splits content into alternating plain pieces and matches, in order. Example: "call 12345
     * now" with ["12345"] gives "call ", "12345" and " now". A match that starts exactly at the
     * current offset is skipped, and neither it nor any text is added.
     */
    private List<String> parseContent(String content, List<String> matchedList) throws Exception {
        List<String> finalList = new ArrayList<>();
        int offset = 0;
        for (String match : matchedList) {
            int matchStart = content.indexOf(match, offset);
            if (offset == matchStart) {
                continue;
            }
            finalList.add(content.substring(offset, matchStart));
            finalList.add(match);
            offset = matchStart + match.length();
        }
        if (offset < content.length()) {
            finalList.add(content.substring(offset));
        }
        return finalList;
    }

}
