/*
 * Clears the fragment's currentAnimator when the expand animation ends or is cancelled, so the
 * next expand or collapse finds no running animation to cancel.
 */
package app.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ZoomAnimatorListener extends AnimatorListenerAdapter {
    public final QrViewerFragment owner;

    public ZoomAnimatorListener(QrViewerFragment parent) {
        this.owner = parent;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.owner.currentAnimator = null;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.owner.currentAnimator = null;
    }
}
