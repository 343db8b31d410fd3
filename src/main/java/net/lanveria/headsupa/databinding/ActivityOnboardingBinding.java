/*
 * Wraps the activity_onboarding layout, whose root is a CoordinatorLayout with no children bound
 * by id, so bind only checks for null and casts.
 */
package net.lanveria.headsupa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import net.lanveria.headsupa.R;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  private ActivityOnboardingBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards returns the layout's own root; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails this cast with a ClassCastException.
    return new ActivityOnboardingBinding((CoordinatorLayout) rootView);
  }
}
