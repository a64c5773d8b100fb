/*
 * Gives typed access to the eight views of the configuration popup: cancel and confirm buttons, a
 * sync button, three filter buttons, a radar-name text field and a LinearLayout container for
 * server rules. Both inflate variants end in bind, which looks each view up by ID in a fixed order
 * and builds an instance only when all eight are found. Without a parent, inflate leaves the popup
 * unattached; with attachToParent set, it adds the root to the given parent. Fields are final and
 * set only by the private constructor, so no instance has a missing view.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beltenia.R;

public final class PopupConfigureBinding implements ViewBinding {
  /**
   * The popup's outermost view, returned by getRoot; it comes from a cast in bind, so the layout
   * root must be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final MaterialButton btnConfigSync;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final MaterialButton btnFilterDeviceName;

  @NonNull
  public final MaterialButton btnFilterMac;

  @NonNull
  public final MaterialButton btnFilterUuid;

  @NonNull
  public final EditText etRadarName;

  @NonNull
  public final LinearLayout layoutServerRules;

  private PopupConfigureBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull MaterialButton btnConfigSync, @NonNull Button btnConfirm,
      @NonNull MaterialButton btnFilterDeviceName, @NonNull MaterialButton btnFilterMac,
      @NonNull MaterialButton btnFilterUuid, @NonNull EditText etRadarName,
      @NonNull LinearLayout layoutServerRules) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfigSync = btnConfigSync;
    this.btnConfirm = btnConfirm;
    this.btnFilterDeviceName = btnFilterDeviceName;
    this.btnFilterMac = btnFilterMac;
    this.btnFilterUuid = btnFilterUuid;
    this.etRadarName = etRadarName;
    this.layoutServerRules = layoutServerRules;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is unattached and has no container-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the popup's own root, which bind needs; attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.popup_configure, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and then parent must not be null or this call
      // throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupConfigureBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and the first failure breaks out with id still set to that
    // view's ID. For example, if both btn_cancel and et_radar_name are absent, only btn_cancel is
    // reported, because it is checked first.
    missingId: {
      id = R.id.btn_cancel;
      // findChildViewById searches the views under rootView and returns null when no view has this
      // ID, which triggers the break.
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_config_sync;
      // The result is assigned straight to MaterialButton, so a view with this ID of another type
      // fails with ClassCastException rather than the missing-view error.
      MaterialButton btnConfigSync = ViewBindings.findChildViewById(rootView, id);
      if (btnConfigSync == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.btn_filter_device_name;
      MaterialButton btnFilterDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterDeviceName == null) {
        break missingId;
      }

      id = R.id.btn_filter_mac;
      MaterialButton btnFilterMac = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterMac == null) {
        break missingId;
      }

      id = R.id.btn_filter_uuid;
      MaterialButton btnFilterUuid = ViewBindings.findChildViewById(rootView, id);
      if (btnFilterUuid == null) {
        break missingId;
      }

      id = R.id.et_radar_name;
      EditText etRadarName = ViewBindings.findChildViewById(rootView, id);
      if (etRadarName == null) {
        break missingId;
      }

      id = R.id.layout_server_rules;
      // The container is exposed as a LinearLayout, so callers can add child views to it directly.
      LinearLayout layoutServerRules = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerRules == null) {
        break missingId;
      }

      return new PopupConfigureBinding((ScrollView) rootView, btnCancel, btnConfigSync, btnConfirm,
          btnFilterDeviceName, btnFilterMac, btnFilterUuid, etRadarName, layoutServerRules);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
