/*
 * Gives typed access to the views of the scan screen layout, whose root is a LinearLayout. inflate
 * builds the view tree from the activity_scan layout and hands its root to bind. bind looks up ten
 * required children by id, one after another, and creates the binding only when every lookup
 * succeeds; otherwise it throws naming the first id it could not find.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltenia.R;

public final class ActivityScanBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout; the object stored is the same view handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnConfig;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final TextView filterLabel;

  @NonNull
  public final EditText inputFilter;

  /**
   * The group and each of its three buttons get separate fields, so callers can read the group's
   * checked id or check a single button directly without searching the group.
   */
  @NonNull
  public final RadioGroup radioDeviceType;

  @NonNull
  public final RadioButton radioFilter;

  @NonNull
  public final RadioButton radioRadar;

  @NonNull
  public final RadioButton radioPelrerex;

  @NonNull
  public final RecyclerView rvDevices;

  private ActivityScanBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnConfig, @NonNull Button btnScan, @NonNull TextView filterLabel,
      @NonNull EditText inputFilter, @NonNull RadioGroup radioDeviceType,
      @NonNull RadioButton radioFilter, @NonNull RadioButton radioRadar,
      @NonNull RadioButton radioPelrerex, @NonNull RecyclerView rvDevices) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfig = btnConfig;
    this.btnScan = btnScan;
    this.filterLabel = filterLabel;
    this.inputFilter = inputFilter;
    this.radioDeviceType = radioDeviceType;
    this.radioFilter = radioFilter;
    this.radioRadar = radioRadar;
    this.radioPelrerex = radioPelrerex;
    this.rvDevices = rvDevices;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent set, the root is added to the parent here and bind then runs on it, so the
   * returned binding refers to views already inside that parent.
   */
  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that the method adds the root itself; the parent is still given
    // so it can supply layout parameters.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Each step stores the id before searching, so on any break the variable names exactly the
    // view that returned null.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_config;
      ImageButton btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.filter_label;
      TextView filterLabel = ViewBindings.findChildViewById(rootView, id);
      if (filterLabel == null) {
        break missingId;
      }

      id = R.id.input_filter;
      EditText inputFilter = ViewBindings.findChildViewById(rootView, id);
      if (inputFilter == null) {
        break missingId;
      }

      id = R.id.radio_device_type;
      RadioGroup radioDeviceType = ViewBindings.findChildViewById(rootView, id);
      if (radioDeviceType == null) {
        break missingId;
      }

      id = R.id.radio_filter;
      RadioButton radioFilter = ViewBindings.findChildViewById(rootView, id);
      if (radioFilter == null) {
        break missingId;
      }

      id = R.id.radio_radar;
      RadioButton radioRadar = ViewBindings.findChildViewById(rootView, id);
      if (radioRadar == null) {
        break missingId;
      }

      id = R.id.radio_pelrerex;
      RadioButton radioPelrerex = ViewBindings.findChildViewById(rootView, id);
      if (radioPelrerex == null) {
        break missingId;
      }

      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view; the cast requires the layout's top
      // element to be a LinearLayout.
      return new ActivityScanBinding((LinearLayout) rootView, btnBack, btnConfig, btnScan,
          filterLabel, inputFilter, radioDeviceType, radioFilter, radioRadar, radioPelrerex,
          rvDevices);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
