/*
 * Binds the content_onboarding layout, whose root ConstraintLayout is also exposed as gohere. No
 * child lookup is done, so bind needs only a non-null root of that type.
 */
package net.lanveria.headsupa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import net.lanveria.headsupa.R;

public final class ContentOnboardingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout gohere;

  private ContentOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout gohere) {
    this.rootView = rootView;
    this.gohere = gohere;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same pattern as the other bindings: inflate unattached, add manually if requested, then bind
    // the returned root.
    View root = inflater.inflate(R.layout.content_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentOnboardingBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // gohere is the root itself, cast once and stored under both field names.
    ConstraintLayout gohere = (ConstraintLayout) rootView;

    return new ContentOnboardingBinding((ConstraintLayout) rootView, gohere);
  }
}
