/*
 * Rotates a view by up to 90 degrees about one of its edges through a perspective camera, so the
 * view appears to fold away. The constructor picks the end angle and pivot edge from the
 * direction, using the view's current size or its layout params, so the view must already be laid
 * out or sized. initialize creates the camera that applyTransformation uses on every frame.
 */
package com.garnonia.zhifu.wallet.activity.modules.animation;

import android.annotation.TargetApi;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    private final float startDegrees;
    private float endDegrees;
    private Camera camera;
    private float pivotX;
    private float pivotY;
    private final FlipDirection direction;

    public enum FlipDirection
    {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, DOWN_TO_UP, UP_TO_DOWN
    }

    public FlipAnimation(View flipView, FlipDirection flipDirection)
    {
        startDegrees = 0;
        switch (flipDirection) {
		case LEFT_TO_RIGHT:
			endDegrees = 90;
			// The right edge comes from the layout params width rather than the measured width, so
			// a width just assigned to the params counts even if the view has not been laid out
			// again.
			pivotX = flipView.getLayoutParams().width;
			pivotY = flipView.getHeight() / 2;
			break;
		case RIGHT_TO_LEFT:
			endDegrees = -90;
			pivotX = 0;
			pivotY = flipView.getHeight() / 2;
			break;
		case DOWN_TO_UP:
			endDegrees = 90;
			pivotX = flipView.getWidth() / 2;
			pivotY = 0;
			break;
		case UP_TO_DOWN:
			endDegrees = -90;
			pivotX = flipView.getWidth() / 2;
			pivotY = flipView.getLayoutParams().height;
			break;
		default:
			endDegrees = -90;
			pivotX = 0;
			pivotY = flipView.getHeight() / 2;
			break;
		}
        direction = flipDirection == null ? FlipDirection.RIGHT_TO_LEFT : flipDirection;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) 
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float fromDegrees = startDegrees;
        // This is a linear sweep from 0 to endDegrees; for example, endDegrees -90 at
        // interpolatedTime 0.5 gives -45.
        float degrees = fromDegrees + ((endDegrees - fromDegrees) * interpolatedTime);
        final float centerX = pivotX;
        final float centerY = pivotY;
        final Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from piling up on the shared camera.
        camera.save();
        switch (direction) {
		case LEFT_TO_RIGHT:
		case RIGHT_TO_LEFT:
	        camera.rotateY(degrees);
	        if (isHoneycombOrLater()) {
	        	// Moves the camera farther back along z than the default to soften the perspective
	        	// stretch; horizontal flips use twice the distance of vertical ones.
	        	camera.setLocation(0,0,-26);
        	}
			break;
		case DOWN_TO_UP:
		case UP_TO_DOWN:
			if (isHoneycombOrLater()) {
	        	camera.setLocation(0,0,-13);
        	}
			camera.rotateX(degrees);
			break;
		default:
			camera.rotateY(degrees);
			break;
		}
        camera.getMatrix(matrix);
        camera.restore();
        // Camera rotations turn about the origin, so the pivot is moved to the origin first and
        // back afterwards, which makes the view turn about the chosen edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
    
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
