/*
 * Binds the fragment_monitor layout. bind looks up seven children in a fixed order (a custom
 * AlertsButton, four Guidelines, the logo ImageView and a custom NotifyaViewGroup), then wraps
 * them with the ConstraintLayout root. A missing child stops the lookup and raises a
 * NullPointerException carrying that child's resource name, so code holding a binding can use
 * every field without null checks. Both inflate overloads end in bind.
 */
package net.lanveria.headsupa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.lanveria.headsupa.AlertsButton;
import net.lanveria.headsupa.NotifyaViewGroup;
import net.lanveria.headsupa.R;

public final class FragmentMonitorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the app's own AlertsButton, so the view with this id in the layout must be that class
   * or a subclass.
   */
  @NonNull
  public final AlertsButton alertsButton;

  /**
   * Guidelines are non-drawing ConstraintLayout helpers that other views in the layout can be
   * constrained to.
   */
  @NonNull
  public final Guideline guidelineLogoLeft;

  @NonNull
  public final Guideline guidelineLogoRight;

  @NonNull
  public final Guideline guidelineMarginLeft;

  @NonNull
  public final Guideline guidelineMarginRight;

  @NonNull
  public final ImageView notifyaLogo;

  @NonNull
  public final NotifyaViewGroup notifyaViewGroup;

  private FragmentMonitorBinding(@NonNull ConstraintLayout rootView,
      @NonNull AlertsButton alertsButton, @NonNull Guideline guidelineLogoLeft,
      @NonNull Guideline guidelineLogoRight, @NonNull Guideline guidelineMarginLeft,
      @NonNull Guideline guidelineMarginRight, @NonNull ImageView notifyaLogo,
      @NonNull NotifyaViewGroup notifyaViewGroup) {
    this.rootView = rootView;
    this.alertsButton = alertsButton;
    this.guidelineLogoLeft = guidelineLogoLeft;
    this.guidelineLogoRight = guidelineLogoRight;
    this.guidelineMarginLeft = guidelineMarginLeft;
    this.guidelineMarginRight = guidelineMarginRight;
    this.notifyaLogo = notifyaLogo;
    this.notifyaViewGroup = notifyaViewGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_monitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMonitorBinding bind(@NonNull View rootView) {
    int id;
    // As in the other bindings, id is set before each search, so the error below reports the first
    // child not found. For example, if alertsButton and the three guidelines before it exist but
    // guideline_margin_right does not, the message names guideline_margin_right.
    missingId: {
      id = R.id.alertsButton;
      // The result is cast to the variable's type, so a view of another class under this id throws
      // ClassCastException here rather than yielding null.
      AlertsButton alertsButton = ViewBindings.findChildViewById(rootView, id);
      if (alertsButton == null) {
        break missingId;
      }

      id = R.id.guideline_logo_left;
      Guideline guidelineLogoLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLogoLeft == null) {
        break missingId;
      }

      id = R.id.guideline_logo_right;
      Guideline guidelineLogoRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineLogoRight == null) {
        break missingId;
      }

      id = R.id.guideline_margin_left;
      Guideline guidelineMarginLeft = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMarginLeft == null) {
        break missingId;
      }

      id = R.id.guideline_margin_right;
      Guideline guidelineMarginRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMarginRight == null) {
        break missingId;
      }

      id = R.id.notifya_logo;
      ImageView notifyaLogo = ViewBindings.findChildViewById(rootView, id);
      if (notifyaLogo == null) {
        break missingId;
      }

      id = R.id.notifyaViewGroup;
      // This is the last lookup; only if it succeeds is the root cast and the binding built.
      NotifyaViewGroup notifyaViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (notifyaViewGroup == null) {
        break missingId;
      }

      return new FragmentMonitorBinding((ConstraintLayout) rootView, alertsButton,
          guidelineLogoLeft, guidelineLogoRight, guidelineMarginLeft, guidelineMarginRight,
          notifyaLogo, notifyaViewGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
