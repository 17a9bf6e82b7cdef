// Plain stand-in for the native Tangram renderer: the native library is not rebuilt here.
package com.peldelia.tangram;

/**
 * Holds the gesture responder interfaces a MapController accepts.
 */
public class TouchInput {

  /**
   * Told about pinch gestures; returning true consumes the gesture.
   */
  public interface ScaleResponder {
    boolean onScale(float x, float y, float scale, float velocity);
  }

  /**
   * Told about drags and flings; returning true consumes the gesture.
   */
  public interface PanResponder {
    boolean onPan(float startX, float startY, float endX, float endY);

    boolean onFling(float posX, float posY, float velocityX, float velocityY);
  }

  /**
   * Told about single taps; returning true consumes the tap.
   */
  public interface TapResponder {
    boolean onSingleTapUp(float x, float y);

    boolean onSingleTapConfirmed(float x, float y);
  }

  /**
   * Told about long presses.
   */
  public interface LongPressResponder {
    void onLongPress(float x, float y);
  }
}
