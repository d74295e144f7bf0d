/*
 * A white popup window that lists the contacts matching the text typed in an email reply and sizes
 * itself to the number of matches. The constructor inflates the list layout, sets the width to the
 * screen width minus twice the image-pane margin, and attaches its own AddressesAdapter.
 * collectAddresses refilters that adapter: with no matches it clears and dismisses the popup,
 * otherwise it recomputes the height. clear resets the filter to every contact before dismissing.
 */
package smile.ringotel.it.email.emailaddresses;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.util.images.ImageCache;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesPopup extends PopupWindow {

	private final EmailReplyActivity context;

	private final AddressesAdapter addressesAdapter;

    public AddressesPopup(final EmailReplyActivity context) {
		super(context);

		this.context = context;

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.mentions_list, null);
		setContentView(contentView);

		final int chatImagePaneMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
		setWidth(ClientApplication.SCREEN_WIDTH - chatImagePaneMargin*2);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		RecyclerView rvAddresses = contentView.findViewById(R.id.mentionsList);
		addressesAdapter = new AddressesAdapter(context);

		rvAddresses.setLayoutManager(new LinearLayoutManager(context));
		rvAddresses.setAdapter(addressesAdapter);

		// No filter has run yet, so the count is 0 and the height is two rows plus padding.
		setHeight();
	}

	public void clear(){
		// The empty filter refills the list with every contact, so the height computed after
		// dismissing is for the full list, up to the cap.
		addressesAdapter.updateAddresses("");
		dismiss();
		setHeight();
	}

	public void collectAddresses(String prefix){
		addressesAdapter.updateAddresses(prefix);
		// An empty result dismisses the popup instead of leaving an empty box on screen.
		if(addressesAdapter.getItemCount() == 0)
			clear();
		else
			setHeight();
	}

	private void setHeight(){
		// Height is (count + 2) rows of mentions_layout_height, plus two half paddings, capped at
		// half of maxImageSize. Example: 3 items, 40 px rows gives 5 × 40 = 200 plus padding.
		int height = (addressesAdapter.getItemCount() + 2) * context.getResources().getDimensionPixelSize(R.dimen.mentions_layout_height) + context.getResources().getDimensionPixelSize(R.dimen.item_halfpadding) * 2;
		// The cap keeps a long list inside half of maxImageSize; the RecyclerView scrolls for the
		// rest.
		if(height > (ImageCache.maxImageSize / 2))
			setHeight(ImageCache.maxImageSize / 2);
		else
			setHeight(height);
	}

}
