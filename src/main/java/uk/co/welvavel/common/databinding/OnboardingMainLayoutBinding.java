/*
 * Binds the onboarding_main_layout layout: a RelativeLayout root with three FrameLayout containers
 * (background, content icon, content text) and a LinearLayout for pager icons. inflate builds the
 * layout and hands it to bind. bind can also wrap an existing tree. It looks up the four
 * containers in turn, then returns a binding holding them and the root.
 */
package uk.co.welvavel.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.welvavel.common.R;

/**
 * Don't edit manually - auto generated!
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class OnboardingMainLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout onboardingBackgroundContainer;

  @NonNull
  public final FrameLayout onboardingContentIconContainer;

  @NonNull
  public final FrameLayout onboardingContentTextContainer;

  @NonNull
  public final LinearLayout onboardingPagerIconsContainer;

  /**
   * The same object as rootView; it comes from casting the root rather than from a child lookup.
   */
  @NonNull
  public final RelativeLayout onboardingRootView;

  private OnboardingMainLayoutBinding(@NonNull final RelativeLayout rootView,
      @NonNull final FrameLayout onboardingBackgroundContainer,
      @NonNull final FrameLayout onboardingContentIconContainer,
      @NonNull final FrameLayout onboardingContentTextContainer,
      @NonNull final LinearLayout onboardingPagerIconsContainer,
      @NonNull final RelativeLayout onboardingRootView) {
    this.rootView = rootView;
    this.onboardingBackgroundContainer = onboardingBackgroundContainer;
    this.onboardingContentIconContainer = onboardingContentIconContainer;
    this.onboardingContentTextContainer = onboardingContentTextContainer;
    this.onboardingPagerIconsContainer = onboardingPagerIconsContainer;
    this.onboardingRootView = onboardingRootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingMainLayoutBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingMainLayoutBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // attachToRoot is never forwarded to the inflater, so bind always gets the new layout's root.
    // A requested attach needs a non-null root for the addView below.
    final View view = inflater.inflate(R.layout.onboarding_main_layout, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static OnboardingMainLayoutBinding bind(@NonNull final View rootView) {
    int id;
    // Each id is stored before its search, so a break leaves id naming the missing container. The
    // search order is background, content icon, content text, then pager icons, and the first
    // missing one stops the rest.
    missingId: {
      id = R.id.onboardingBackgroundContainer;
      final FrameLayout onboardingBackgroundContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardingBackgroundContainer == null) {
        break missingId;
      }

      id = R.id.onboardingContentIconContainer;
      final FrameLayout onboardingContentIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardingContentIconContainer == null) {
        break missingId;
      }

      id = R.id.onboardingContentTextContainer;
      final FrameLayout onboardingContentTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardingContentTextContainer == null) {
        break missingId;
      }

      id = R.id.onboardingPagerIconsContainer;
      final LinearLayout onboardingPagerIconsContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPagerIconsContainer == null) {
        break missingId;
      }

      // The root is not searched by id. A view that is not a RelativeLayout throws
      // ClassCastException here, and the same cast fills both rootView and onboardingRootView.
      final RelativeLayout onboardingRootView = (RelativeLayout) rootView;

      return new OnboardingMainLayoutBinding((RelativeLayout) rootView,
          onboardingBackgroundContainer, onboardingContentIconContainer,
          onboardingContentTextContainer, onboardingPagerIconsContainer, onboardingRootView);
    }
    // Produces a NullPointerException whose message includes the missing container's resource
    // name.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
