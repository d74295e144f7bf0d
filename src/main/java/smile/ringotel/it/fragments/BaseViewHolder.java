/*
 * Base row holder that keeps the bound SessionInfo, the row view and an image view for the
 * adapter, and leaves binding, avatar refresh and cleanup to subclasses. Under a right-to-left
 * layout its holders are marked not recyclable.
 */
package smile.ringotel.it.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Optional;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private SessionInfo mItem;
    private View mView;
    private View mImageView;

    /**
     * Empty when no item was set or null was set, which is the case when the adapter's getItem
     * returns null for a position past the end.
     */
    public Optional<SessionInfo> getItem() {
        return mItem != null ? Optional.of(mItem) : Optional.empty();
    }

    public void setItem(SessionInfo item) {
        this.mItem = item;
    }

    public View getView() {
        return mView;
    }

    public void setView(View mView) {
        this.mView = mView;
    }

    public View getImageView() {
        return mImageView;
    }

    public void setImageView(View mImageView) {
        this.mImageView = mImageView;
    }


    public BaseViewHolder(View view) {
        super(view);
        boolean isRTL = ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl);
        super.setIsRecyclable(!isRTL);
    }

    public abstract void dispose();

    public abstract void updateAvatar();

    protected abstract void bind();

}
