/*
 * Rotates the view in 3D about a vertical axis through a fixed pivot, moving the angle linearly
 * with the animation's progress. initialize creates the Camera that applyTransformation uses on
 * every frame. On each frame the camera is rotated, its matrix is copied into the transformation,
 * and the matrix is then shifted so the pivot stays still.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, or back from toDegrees to fromDegrees when reverse is set.
 */
public class Rotate3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is made here rather than in the constructor, so applyTransformation relies on
        // initialize having run first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With reverse set, time runs from 1 down to 0: an animation from 0 to 90 at
        // interpolatedTime 0.25 gives 90 * 0.75 = 67.5 degrees instead of 22.5.
        float time = reverse ? 1.0f - interpolatedTime : interpolatedTime;
        float degrees = fromDegrees + (toDegrees - fromDegrees) * time;
        Matrix matrix = t.getMatrix();
        // save and restore bracket the rotation, so each frame starts from an unrotated camera and
        // the angles do not add up.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the turn
        // happen about (centerX, centerY), not the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
