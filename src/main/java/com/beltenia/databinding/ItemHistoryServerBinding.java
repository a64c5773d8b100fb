/*
 * Wraps one server history row with a LinearLayout root, a delete control and a summary text.
 * inflate builds it from the item_history_server layout and bind looks up both children by id,
 * creating the binding only when both are present.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltenia.R;

public final class ItemHistoryServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView despite its name; click handling is attached through the listener
   * methods that every View has.
   */
  @NonNull
  public final TextView btnDeleteServer;

  @NonNull
  public final TextView tvServerSummary;

  private ItemHistoryServerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDeleteServer, @NonNull TextView tvServerSummary) {
    this.rootView = rootView;
    this.btnDeleteServer = btnDeleteServer;
    this.tvServerSummary = tvServerSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other inflate paths, adding to the parent happens only through the explicit call
    // below.
    View root = inflater.inflate(R.layout.item_history_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryServerBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_delete_server;
      TextView btnDeleteServer = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteServer == null) {
        break missingId;
      }

      id = R.id.tv_server_summary;
      TextView tvServerSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvServerSummary == null) {
        break missingId;
      }

      // Only reached after both children were found; the cast needs a LinearLayout root.
      return new ItemHistoryServerBinding((LinearLayout) rootView, btnDeleteServer,
          tvServerSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
