/*
 * Wraps the mention list in a white popup whose height follows the number of matching parties.
 * collectMentions filters the adapter and either resizes the popup or, when nothing matches,
 * clears it. clear resets the list to all parties, dismisses the popup and recalculates its
 * height. No method here shows the popup.
 */
package smile.ringotel.it.sessions.chat.mention;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.ImageCache;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 *  Popup возле строки ввода, в котором выводятся участники по группу
 */

public class MentionPopup extends PopupWindow {
    private final RingotelChatActivity context;
    private final MentionAdapter mentionAdapter;

    public MentionPopup(RingotelChatActivity context) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)  context.getSystemService (Context. LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the popup window provides the container for its content
        // view.
        View mentionsList = inflater.inflate(R.layout.mentions_list, null);
        setContentView(mentionsList);

        // Width is the image cache's maximum size; half of the same value later caps the height.
        setWidth(ImageCache.maxImageSize);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        RecyclerView recyclerView = mentionsList.findViewById(R.id.mentionsList);

        mentionAdapter = new MentionAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mentionAdapter);

        setHeight ();
    }

    public void clear(SessionInfo sessionInfo) {
        // Refilling with an empty filter leaves all parties in the adapter, so the height set
        // after dismiss matches the full list.
        mentionAdapter.updateStaff(sessionInfo, "");
        dismiss ();
        setHeight();
    }

    public void collectMentions(SessionInfo sessionInfo, String filter) {
        mentionAdapter.updateStaff(sessionInfo, filter);
        // An empty result dismisses the popup instead of leaving an empty box on screen.
        if(mentionAdapter.getItemCount()==0)
            clear(sessionInfo);
        else
            setHeight ();
    }

    private void setHeight () {
        // Two extra rows of room plus padding top and bottom, capped at half of maxImageSize.
        // Example: 3 items, 40 px rows, 8 px half padding gives (3+2)*40 + 2*8 = 216.
        int height = (mentionAdapter.getItemCount() + 2) *
                context.getResources().getDimensionPixelSize(R.dimen.mentions_layout_height)
                + 2 *context.getResources().getDimensionPixelSize(R.dimen.item_halfpadding);
        if (height > ImageCache.maxImageSize/2)
            super.setHeight (ImageCache.maxImageSize/2);
        else
            super.setHeight (height);
    }
}
