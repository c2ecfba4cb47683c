package com.bravenix.hfresistancenetwork.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * Card flip animation between the two sides (children) of a ViewFlipper.
 */
public class AnimationFactory {

    /** Duration of the whole flip in ms; each half turns the card by 90 degrees. */
    private static final long FLIP_DURATION = 300;

    /**
     * Direction of the flip: LEFT_RIGHT turns the front (child 0) to the back (child 1),
     * RIGHT_LEFT turns the back to the front.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Flips the card shown by the given ViewFlipper to its other side.
     *
     * @param viewFlipper
     *            The flipper holding the front and the back side
     * @param dir
     *            The direction of the turn
     */
    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection dir) {
        float sign = dir == FlipDirection.LEFT_RIGHT ? 1f : -1f;
        long half = FLIP_DURATION / 2;

        // the shown side turns away until it is edge-on...
        Animation out = new FlipAnimation(0f, 90f * sign);
        out.setDuration(half);
        out.setInterpolator(new AccelerateInterpolator());

        // ...then the other side turns in from edge-on
        Animation in = new FlipAnimation(-90f * sign, 0f);
        in.setDuration(half);
        in.setStartOffset(half);
        in.setInterpolator(new DecelerateInterpolator());

        viewFlipper.setOutAnimation(out);
        viewFlipper.setInAnimation(in);

        if (dir == FlipDirection.LEFT_RIGHT) {
            viewFlipper.showNext();
        } else {
            viewFlipper.showPrevious();
        }
    }

    /**
     * Rotates a view around its vertical center axis.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();

            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
