/*
 * Holds typed references to the views of the fragment_remote layout: a ConstraintLayout root, an
 * AppBarLayout, a divider, a RecyclerView named remotesRecycler and a Toolbar. Both inflate
 * overloads end in bind, which is also the entry point for wrapping a view tree that already
 * exists. bind looks up each child by id and builds an instance only when all four are found. The
 * one-argument inflate forwards to the three-argument form with no parent and no attaching.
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
public final class FragmentRemoteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView remotesRecycler;

  @NonNull
  public final Toolbar toolbar;

  private FragmentRemoteBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final AppBarLayout appBarLayout, @NonNull final View divider,
      @NonNull final RecyclerView remotesRecycler, @NonNull final Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.divider = divider;
    this.remotesRecycler = remotesRecycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRemoteBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRemoteBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // The inflater is always told not to attach, so root only supplies layout parameters and the
    // call returns the inflated layout itself. Attaching happens by hand on the next lines.
    // Passing attachToRoot true with a null root therefore fails at addView.
    final View view = inflater.inflate(R.layout.fragment_remote, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static FragmentRemoteBinding bind(@NonNull final View rootView) {
    int id;
    // id is reassigned before every lookup. When a lookup returns null and breaks out of this
    // labelled block, id still holds the missing view's id. The error names the first missing view
    // in this order: app bar, divider, recycler, toolbar.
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

      id = R.id.remotesRecycler;
      final RecyclerView remotesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (remotesRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      final Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The cast throws ClassCastException if the
      // view given to bind is not a ConstraintLayout.
      return new FragmentRemoteBinding((ConstraintLayout) rootView, appBarLayout, divider,
          remotesRecycler, toolbar);
    }
    // Converts the numeric id into its resource name so the message says which view was absent.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
