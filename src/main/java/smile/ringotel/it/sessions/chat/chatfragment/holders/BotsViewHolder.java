/*
 * Renders a bot menu message in the chat list. bind() hides the description pane, shows the menu
 * title, and then either rebuilds a grid of tappable buttons from the item's menu entries or
 * clears the grid. addMenuItems first builds one bordered horizontal layout per entry, holding an
 * emoji icon and a label. It then places those layouts row by row into the TableLayout, using the
 * item's row and column counts. Tapping a label sends that entry's "text" value as a chat message
 * in the adapter's current session.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.emoji.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.MenuInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class BotsViewHolder extends BaseHolder {
    public final TableLayout llMenu;
    public final LinearLayout llMessage;
    public final LinearLayout llDesc;
    public final LinearLayout lbChatMessage;
    public ChatListViewAdapterR chatListViewAdapter;
    public BotsViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapterR) {
        super(itemView, chatListViewAdapterR);
        this.chatListViewAdapter = chatListViewAdapterR;
        llDesc = (LinearLayout) itemView.findViewById(R.id.llDesc);
        llMessage = (LinearLayout) itemView.findViewById(R.id.llMessage);
        llMenu = (TableLayout) itemView.findViewById(R.id.llMenu);
        lbChatMessage = (LinearLayout) itemView.findViewById(R.id.lbChatMessage);
    }

    @Override
    public void bind() {
        super.bind();


        // The cast assumes the adapter binds only MenuInfo items to this holder type.
        MenuInfo message = (MenuInfo) mItem;
        if(llDesc!=null && llDesc.getVisibility() == View.VISIBLE){
                llDesc.setVisibility(View.GONE);
        }

        String textMessage = message.getTitle();
        tvMessage.setText(textMessage);
        // Holders are recycled, so an item without a menu must clear any buttons left over from
        // the item bound before it.
        if (message.getMenu() != null) {
            addMenuItems();
        } else {
            if (llMenu.getChildCount() != 0)
                llMenu.removeAllViews();
        }

    }

    private void addMenuItems() {
        // Clearing first keeps a rebind from appending a second grid under the old one.
        llMenu.removeAllViews();
        List<Map> items = ((MenuInfo) mItem).getMenu();
        int columns = ((MenuInfo) mItem).getColumns();
        int rows = ((MenuInfo) mItem).getRows();
        int rowHeight = ((MenuInfo) mItem).getRowHeight();
        // Each column loses 4px to the 2px left and right margins set below. For example,
        // maxImageSize 600 and 3 columns give 600-6-12=582, so each button is 194px wide. columns
        // must be at least 1, or the division throws.
        int width = ImageCache.maxImageSize - 6 - 2 * 2 * columns;
        int wbut = width / columns;
        List<View> lLayouts = new ArrayList<>();
        for (Map item : items) {
            // "label" is the text shown on the button, and "text" is the text sent when it is
            // tapped. The label falls back to "text" when "label" is absent.
            String text = (String) item.get("label");
            String itext = (String) item.get("text");
            // An item may have no "image" entry; its icon view is then left empty.
            String image = (String) item.get("image");

            LinearLayout lLayout = new LinearLayout(mView.getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(wbut, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(2, 0, 2, 2);
            lLayout.setLayoutParams(params);
            lLayout.setOrientation(LinearLayout.HORIZONTAL);


            EmojiTextView iView = new EmojiTextView(mView.getContext());
            TableRow.LayoutParams iParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iView.setLayoutParams(iParam);
            iView.setPadding(5, 5, 5, 0);
            // image holds a code point like "U+1F600"; four hex digits fit in one char, longer ones need a surrogate pair
            if (image != null) {
                String symbols = image.replace("U+", "");
                if (symbols.length() == 4) {
                    iView.setText(StringEscapeUtils.unescapeJava("\\u" + symbols));
                } else {
                    iView.setText(MobileApplication.getSurrogatePair(symbols));
                }
            }

            lLayout.addView(iView);


            TextView textView = new TextView(mView.getContext());
            textView.setText(text != null ? text : itext);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((MenuInfo) mItem).getFontSize());
            // Height is the larger of rowHeight and the text size in pixels plus 20. For example,
            // a text size of 28px gives 48, so a rowHeight of 40 is raised to 48.
            TableRow.LayoutParams textParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.max(rowHeight, (int) textView.getTextSize() + 20), 1f);
            textView.setLayoutParams(textParams);
            textView.setLines(3);
            lLayout.addView(textView);

            textView.setClickable(true);
            textView.setFocusable(true);
            // The tag carries the text to send, and the listener reads it back from the clicked
            // view instead of capturing the loop variable.
            textView.setTag(itext);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = (String) v.getTag();
                    // The session is read from the adapter at tap time, not when the button was
                    // built.
                    SendRequest.sendMessage(ClientSingleton.getApplicationContext(), text, chatListViewAdapter.getSessionInfo());
                }
            });

            // setBackground exists only from API 16, so older devices use the deprecated setter.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                lLayout.setBackgroundDrawable(MobileApplication.getInstance().getResources().getDrawable(R.drawable.botsborder));
            } else {
                lLayout.setBackground(MobileApplication.getInstance().getResources().getDrawable(R.drawable.botsborder));
            }
            lLayouts.add(lLayout);
        }

        int tRowHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_height);


        // index runs across all rows, so entries fill left to right and then top to bottom. With 5
        // entries, 2 rows and 3 columns, row 0 gets entries 0-2 and row 1 gets entries 3-4.
        // Entries beyond rows*columns are never added. The break leaves only the inner loop, so
        // surplus rows are still added empty.
        int index = -1;
        for (int i = 0; i < rows; i++) {
            TableRow tableRow = new TableRow(ClientSingleton.getApplicationContext());
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, tRowHeight));
            for (int j = 0; j < columns; j++) {
                index++;
                if (index >= lLayouts.size()) {
                    break;
                }
                View lLayout = lLayouts.get(index);
                tableRow.addView(lLayout);
            }
            // The table was cleared at the start, so position i always equals the current child
            // count.
            llMenu.addView(tableRow, i);
        }
    }

    /**
     * Extra line spacing equals the target height in pixels minus the font's natural line height,
     * so each line ends up about height dp tall.
     */
    private void setLineHeight(TextView textView, int height) {
        int fontMetricsInt = textView.getPaint().getFontMetricsInt(null);
        textView.setLineSpacing(dpToPixel(height) - fontMetricsInt, 1);
    }

    private int dpToPixel(float size) {
        // Scales by densityDpi/160. For example, 320 dpi gives a factor of 2, so 10dp becomes
        // 20px; the result is truncated, not rounded.
        return (int) (size * (MobileApplication.getInstance().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
}
