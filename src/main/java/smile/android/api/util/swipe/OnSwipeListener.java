package smile.android.api.util.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener that reports flings as one of four directions and a tap as center.
 * Subclasses override onSwipe and return whether they used the gesture.
 */
public abstract class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up, down, left, right, center;

        /**
         * The angle in degrees, counter-clockwise from the positive x axis (screen right).
         */
        public static Direction fromAngle(double angle) {
            if (angle >= 45 && angle < 135) {
                return up;
            } else if (angle >= 135 && angle < 225) {
                return left;
            } else if (angle >= 225 && angle < 315) {
                return down;
            }
            return right;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event is what makes the detector report the fling or tap after it.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        // Screen y grows downwards, so it is flipped to get a mathematical angle.
        double angle = Math.toDegrees(Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()));
        return onSwipe(Direction.fromAngle((angle + 360) % 360));
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return onSwipe(Direction.center);
    }

    public boolean onSwipe(Direction direction) {
        return false;
    }
}
