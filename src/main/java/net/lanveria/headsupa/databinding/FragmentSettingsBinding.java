/*
 * Wraps the fragment_settings layout in typed fields: a ConstraintLayout root holding an
 * AppBarLayout, a divider view, a RecyclerView called settingsRecycler and a Toolbar. Creating a
 * binding goes through bind, either directly on an existing view or through the inflate overloads.
 * The inflate overloads first build the layout and may add it to a parent. A binding exists only
 * if every listed child was found, so the public fields are never null once construction returns.
 */
package net.lanveria.headsupa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import net.lanveria.headsupa.R;

/**
 * Don't edit manually - auto generated!
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView settingsRecycler;

  @NonNull
  public final Toolbar toolbar;

  private FragmentSettingsBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final AppBarLayout appBarLayout, @NonNull final View divider,
      @NonNull final RecyclerView settingsRecycler, @NonNull final Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.divider = divider;
    this.settingsRecycler = settingsRecycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // false is passed regardless of attachToRoot, so the returned view is the layout root, not the
    // parent. The manual addView below then performs the attach when requested. This requires a
    // non-null root whenever attachToRoot is true.
    final View view = inflater.inflate(R.layout.fragment_settings, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull final View rootView) {
    int id;
    // The labelled block turns any failed lookup into a jump to the error path. Because id is set
    // just before each search, the exception reports exactly the id that came back null. Later
    // views are not searched once one is missing.
    missingId: {
      id = R.id.appBarLayout;
      final AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      final View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.settingsRecycler;
      final RecyclerView settingsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      final Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast rather than searched for. A view of another type passed to bind throws
      // ClassCastException here.
      return new FragmentSettingsBinding((ConstraintLayout) rootView, appBarLayout, divider,
          settingsRecycler, toolbar);
    }
    // A missing child is reported as a NullPointerException carrying the resource name, for
    // example one ending in settingsRecycler.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
