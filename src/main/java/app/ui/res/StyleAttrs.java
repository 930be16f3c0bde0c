/*
 * Attribute tables for the capture view and theme, with index constants giving each attribute's
 * position in its array.
 */
package app.ui.res;

public final class StyleAttrs {
  public static final int CaptureView_border_color = 0;
  public static final int CaptureView_border_style = 1;
  public static final int Themes_captureViewStyle = 0;

  public static final int [] CaptureView = {
    2130968638,
    2130968639
  };

  public static final int [] Themes = {
    2130968662
  };
}
