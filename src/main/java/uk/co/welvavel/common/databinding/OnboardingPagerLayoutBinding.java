/*
 * Binds onboarding_pager_layout, whose root is a FrameLayout with no child views referenced.
 * inflate builds the layout and passes it to bind. bind only checks the view and casts it, so the
 * binding does nothing beyond exposing the root.
 */
package uk.co.welvavel.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import uk.co.welvavel.common.R;

/**
 * Don't edit manually - auto generated!
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class OnboardingPagerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private OnboardingPagerLayoutBinding(@NonNull final FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingPagerLayoutBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingPagerLayoutBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // Inflation never attaches directly, so bind sees the layout root. When attachToRoot is true,
    // root must be non-null, because the root is added to it below.
    final View view = inflater.inflate(R.layout.onboarding_pager_layout, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static OnboardingPagerLayoutBinding bind(@NonNull final View rootView) {
    // The explicit check gives a NullPointerException naming rootView when null arrives despite
    // the annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-FrameLayout view throws ClassCastException instead.
    return new OnboardingPagerLayoutBinding((FrameLayout) rootView);
  }
}
