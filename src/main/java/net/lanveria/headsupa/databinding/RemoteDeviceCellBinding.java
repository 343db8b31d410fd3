/*
 * Binds the remote_device_cell layout, a LinearLayout whose only required child is the TextView
 * remoteName. Rows are created with inflate, or an already inflated row is wrapped with bind. Both
 * paths verify that remoteName exists before a binding is returned.
 */
package net.lanveria.headsupa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.lanveria.headsupa.R;

/**
 * Don't edit manually - auto generated!
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class RemoteDeviceCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView remoteName;

  private RemoteDeviceCellBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView remoteName) {
    this.rootView = rootView;
    this.remoteName = remoteName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteDeviceCellBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteDeviceCellBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // Inflates without attaching so that bind always receives the row itself. When attachToRoot is
    // true, root must not be null, because the row is then added to it directly.
    final View view = inflater.inflate(R.layout.remote_device_cell, root, false);
    if (attachToRoot) {
      root.addView(view);
    }
    return bind(view);
  }

  @NonNull
  public static RemoteDeviceCellBinding bind(@NonNull final View rootView) {
    int id;
    // With a single lookup, the labelled block either returns a binding or falls through to the
    // exception with id still set to remoteName.
    missingId: {
      id = R.id.remoteName;
      final TextView remoteName = ViewBindings.findChildViewById(rootView, id);
      if (remoteName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new RemoteDeviceCellBinding((LinearLayout) rootView, remoteName);
    }
    // Gives the missing view's resource name in the NullPointerException message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
