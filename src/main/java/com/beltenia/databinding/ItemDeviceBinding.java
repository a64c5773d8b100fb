/*
 * Holds typed references to the five child views of one device row whose root is a LinearLayout.
 * inflate builds the row from the item_device layout, and bind checks each child by id in a fixed
 * order, returning a binding only when all are present. Because bind only reads the given view,
 * the same method can wrap an existing row that was inflated earlier.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvConfigTime;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvMacConfigTime;

  @NonNull
  public final TextView tvRssi;

  /**
   * Typed as a plain View, so only View methods such as background or visibility are available
   * without a cast.
   */
  @NonNull
  public final View viewSignalIndicator;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView tvConfigTime,
      @NonNull TextView tvDeviceId, @NonNull TextView tvMacConfigTime, @NonNull TextView tvRssi,
      @NonNull View viewSignalIndicator) {
    this.rootView = rootView;
    this.tvConfigTime = tvConfigTime;
    this.tvDeviceId = tvDeviceId;
    this.tvMacConfigTime = tvMacConfigTime;
    this.tvRssi = tvRssi;
    this.viewSignalIndicator = viewSignalIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent with attachToParent false gives the row layout parameters from that
   * container while leaving the adding of it to the caller.
   */
  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Four text views and one plain view are checked in this order; the first null ends the block
    // and skips the rest.
    missingId: {
      id = R.id.tv_config_time;
      TextView tvConfigTime = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigTime == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_mac_config_time;
      TextView tvMacConfigTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMacConfigTime == null) {
        break missingId;
      }

      id = R.id.tv_rssi;
      TextView tvRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvRssi == null) {
        break missingId;
      }

      id = R.id.view_signal_indicator;
      View viewSignalIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewSignalIndicator == null) {
        break missingId;
      }

      // Every lookup returned a view, so all six constructor arguments are non-null; the root must
      // be a LinearLayout for the cast.
      return new ItemDeviceBinding((LinearLayout) rootView, tvConfigTime, tvDeviceId,
          tvMacConfigTime, tvRssi, viewSignalIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
