/*
 * Builds a few circle views behind the other children and runs one endless animator set on them.
 * Each circle scales up and fades out over the same duration, starting a third of a period after
 * the previous one. startRippleAnimation shows the circles and starts the set; stopRippleAnimation
 * ends it and hides them. mIsAnimating makes a repeated call to either do nothing. Clipping is
 * turned off here and in the parent so the grown circles can draw outside the layout's bounds.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import smile.ringotel.it.R;

/**
 * The pulse behind the record button: while recording, circles grow from the centre and fade out,
 * one after the other, over and over.
 */
public class PulseButtonLayout extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION_MS = 2400;
    /**
     * A 48 dp circle grows to 4 times its size, 192 dp across, while its alpha goes from 0.6 to 0.
     */
    private static final float RIPPLE_SCALE = 4f;

    private final List<View> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean mIsAnimating;

    public PulseButtonLayout(Context context) {
        super(context);
        init(context);
    }

    public PulseButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PulseButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        // 48 dp in pixels: at density 3 this is 144 px.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        List<Animator> animators = new ArrayList<>();
        // Staggered starts: 2400 / 3 = 800, so the circles begin at 0, 800 and 1600 ms. The start
        // delay is waited only once, and each animator then restarts every 2400 ms, so the gap
        // between circles stays the same.
        long delay = RIPPLE_DURATION_MS / RIPPLE_COUNT;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context, color);
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT, TRUE);
            rippleView.setVisibility(INVISIBLE);
            // Index 0 puts each circle beneath the children already added, so it draws behind the
            // button. It stays invisible until the pulse starts.
            addView(rippleView, 0, params);
            rippleViews.add(rippleView);
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, View.SCALE_X, 1f, RIPPLE_SCALE), i * delay));
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, View.SCALE_Y, 1f, RIPPLE_SCALE), i * delay));
            animators.add(repeating(ObjectAnimator.ofFloat(rippleView, View.ALPHA, 0.6f, 0f), i * delay));
        }
        animatorSet = new AnimatorSet();
        // The interpolator set on the AnimatorSet applies to all of its child animators.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
        setClipChildren(false);
    }

    private static ObjectAnimator repeating(ObjectAnimator animator, long startDelay) {
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(startDelay);
        animator.setDuration(RIPPLE_DURATION_MS);
        return animator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Turns off the parent's clipping as well, so the circles, scaled past this layout's size,
        // are not cut at this layout's edge within the parent.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).setClipChildren(false);
        }
    }

    public void startRippleAnimation() {
        if (mIsAnimating) {
            return;
        }
        for (View rippleView : rippleViews) {
            rippleView.setVisibility(VISIBLE);
        }
        animatorSet.start();
        mIsAnimating = true;
    }

    public void stopRippleAnimation() {
        if (!mIsAnimating) {
            return;
        }
        // end() stops the endless animators. The circles are hidden right after, so whatever state
        // the animators leave them in is not shown.
        animatorSet.end();
        for (View rippleView : rippleViews) {
            rippleView.setVisibility(INVISIBLE);
        }
        mIsAnimating = false;
    }

    /**
     * True while the pulse runs.
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animators as the view leaves the window, so they do not keep running on a
        // detached view.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * One filled circle of the pulse.
     */
    private static class RippleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RippleView(Context context, int color) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the smaller side, so the circle fits its square. Its growth comes
            // from the view's scale properties, not from drawing a larger circle.
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
