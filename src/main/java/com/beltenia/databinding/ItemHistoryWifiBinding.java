/*
 * Wraps one Wi-Fi history row with a LinearLayout root, a delete control, a reveal image button
 * and a summary text. inflate builds it from the item_history_wifi layout and bind looks up the
 * three children in order. The binding is created only when all three are found; otherwise the
 * first missing id is named in a NullPointerException.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltenia.R;

public final class ItemHistoryWifiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A TextView, while the next field is an ImageButton; both are looked up under their own ids and
   * kept as separate references.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final ImageButton btnReveal;

  @NonNull
  public final TextView tvWifiSummary;

  private ItemHistoryWifiBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull ImageButton btnReveal, @NonNull TextView tvWifiSummary) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnReveal = btnReveal;
    this.tvWifiSummary = tvWifiSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryWifiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the row gets matching layout parameters, while attaching it stays
    // under this method's control.
    View root = inflater.inflate(R.layout.item_history_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHistoryWifiBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_reveal;
      ImageButton btnReveal = ViewBindings.findChildViewById(rootView, id);
      if (btnReveal == null) {
        break missingId;
      }

      id = R.id.tv_wifi_summary;
      TextView tvWifiSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvWifiSummary == null) {
        break missingId;
      }

      // Constructed only when all three lookups succeeded, and only if the root is a LinearLayout,
      // as the cast requires.
      return new ItemHistoryWifiBinding((LinearLayout) rootView, btnDelete, btnReveal,
          tvWifiSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
