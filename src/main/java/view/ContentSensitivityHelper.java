/*
 * Reads and sets the content sensitivity of a view found by id in the held activity, which needs
 * API 35. Below that level, reading returns 2 without looking up the view and setting throws. A
 * missing view throws IllegalArgumentException in both methods.
 */
package view;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityHelper {

  public int viewId;
  /**
   * Cast to Activity on every call, so any other object fails with ClassCastException.
   */
  public Object activity;
  public Object tag;

  public int getContentSensitivity() {
    int viewIdValue = this.viewId;
    if (Build.VERSION.SDK_INT < 35) {
      return 2;
    }
    View view = ((Activity) this.activity).findViewById(viewIdValue);
    if (view == null) {
      throw new IllegalArgumentException("FlutterView with ID " + viewIdValue + "not found");
    }
    return view.getContentSensitivity();
  }

  public void setContentSensitivity(int contentSensitivity) {
    int viewIdValue = this.viewId;
    if (Build.VERSION.SDK_INT < 35) {
      throw new IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
    }
    View view = ((Activity) this.activity).findViewById(viewIdValue);
    if (view == null) {
      throw new IllegalArgumentException("FlutterView with ID " + viewIdValue + "not found");
    }
    // Leaving an unchanged value alone avoids a needless invalidate and redraw.
    if (view.getContentSensitivity() == contentSensitivity) {
      return;
    }
    view.setContentSensitivity(contentSensitivity);
    view.invalidate();
  }
}
