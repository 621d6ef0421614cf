/*
 * Reverses the zoom that QrViewerFragment.showExpandedImage starts. A click on the enlarged image
 * animates it back to the thumbnail's recorded bounds and scale, then hides it, while the
 * description slides out. It shares the fragment's currentAnimator with the expand code and
 * ZoomAnimatorListener. It cancels any running animation first and stores its own set, so a later
 * click can cancel it in turn.
 */
package app.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdaria.mqviewer.R;

public class CollapseClickListener implements View.OnClickListener {
    public final QrViewerFragment owner;
    public final ImageView image;
    public final Rect startRect;
    public final float startScale;
    public final TextView descView;

    public CollapseClickListener(QrViewerFragment owner, ImageView image, Rect startRect, float startScale, TextView descView) {
        this.owner = owner;
        this.image = image;
        this.startRect = startRect;
        this.startScale = startScale;
        this.descView = descView;
    }

    @Override
    public void onClick(View view) {
        // Cancelling here fires that animator's cancel callback at once, and that callback clears
        // currentAnimator before the new set is stored at the end of this method.
        if (this.owner.currentAnimator != null) {
            this.owner.currentAnimator.cancel();
        }

        AnimatorSet set = new AnimatorSet();
        // Each animator is given only an end value, so it starts from the image's current position
        // and scale. startRect and startScale come from the expand step, which already moved the
        // pivot to the top-left corner.
        set.play(ObjectAnimator.ofFloat(this.image, View.X, this.startRect.left)).with(ObjectAnimator.ofFloat(this.image, View.Y, this.startRect.top)).with(ObjectAnimator.ofFloat(this.image, View.SCALE_X, this.startScale)).with(ObjectAnimator.ofFloat(this.image, View.SCALE_Y, this.startScale));
        set.setDuration(this.owner.animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                CollapseClickListener.this.image.setVisibility(View.GONE);
                CollapseClickListener.this.owner.currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                CollapseClickListener.this.image.setVisibility(View.GONE);
                CollapseClickListener.this.owner.currentAnimator = null;
            }
        });
        set.start();

        Animation animation = AnimationUtils.loadAnimation(this.owner.context, R.anim.slide_right_hide);
        this.descView.startAnimation(animation);
        this.descView.setVisibility(View.GONE);

        this.owner.currentAnimator = set;
    }
}
