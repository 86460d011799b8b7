package ui;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

/**
 * Builds the small animations of the login dialogs.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    /**
     * Lifts the view by offsetPx over duration ms, after startDelay ms.
     */
    public static ObjectAnimator createPulseAnimator(View target, int offsetPx, long duration, long startDelay) {
        // Always starts from 0, whatever the current translation. A negative Y moves the view up,
        // so an offset of 12 ends at -12.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, 0f, -offsetPx);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        return animator;
    }

    /**
     * Moves the view back to the given vertical translation over duration ms.
     */
    public static ObjectAnimator createDismissAnimator(View target, float translationY, long duration) {
        // With a single value, the animation starts from the view's current translation.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, translationY);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * The incoming view fades from one alpha to the other and the outgoing view fades back.
     */
    public static void setFadeAnimations(ViewAnimator switcher, float fromAlpha, float toAlpha, long duration) {
        // View animations draw the fade but leave the view's alpha property unchanged.
        final Animation in = new AlphaAnimation(fromAlpha, toAlpha);
        in.setDuration(duration);
        // Reversed, so with 0 and 1 the incoming view goes 0→1 and the outgoing view goes 1→0.
        final Animation out = new AlphaAnimation(toAlpha, fromAlpha);
        out.setDuration(duration);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
    }
}
