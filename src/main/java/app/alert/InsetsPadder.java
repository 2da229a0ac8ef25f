/*
 * Window-insets listener that keeps the white card clear of the system bars by resetting its
 * margins to a fixed padding plus the bar sizes, with an extra 56 dp at the bottom.
 */
package app.alert;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hält den weißen Inhaltsbereich aus Status- und Navigationsleiste heraus
 * (unten zusätzlich 56 dp Abstand).
 */
public final class InsetsPadder implements OnApplyWindowInsetsListener {

  public final float density;
  public final LinearLayout view;
  public final int paddingPx;

  public InsetsPadder(float density, LinearLayout view, int paddingPx) {
    this.density = density;
    this.view = view;
    this.paddingPx = paddingPx;
  }

  @NonNull
  @Override
  public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    int bottomInset = (int) (56 * density);
    // The cast means the card must sit in a FrameLayout. Example: padding 36 px, density 2 and
    // bars.bottom 48 px give a bottom margin of 36 + 112 + 48 = 196 px.
    ViewGroup.MarginLayoutParams params =
        (FrameLayout.LayoutParams) this.view.getLayoutParams();
    params.setMargins(
        paddingPx,
        paddingPx + bars.top,
        paddingPx,
        paddingPx + bottomInset + bars.bottom
    );
    this.view.requestLayout();
    return insets;
  }
}
