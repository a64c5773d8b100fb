/*
 * Holds typed references to the views of the main screen layout so callers reach each widget
 * through a field instead of repeated id lookups. Both inflate methods build the view tree from
 * the activity_main layout and pass its root to bind. bind resolves every required child by id in
 * a fixed sequence and builds the object only when all eighteen are found. After construction the
 * ScrollView root and every child reference are final and never reassigned, so one instance stays
 * tied to one view tree.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.beltenia.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * ScrollView so callers can use scroll methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public view field here, this is non-null by construction, because bind reaches the
   * constructor only after each lookup has returned a view.
   */
  @NonNull
  public final ImageButton btnBleScan;

  @NonNull
  public final TextView btnMeasure;

  @NonNull
  public final MaterialButton btnPair;

  @NonNull
  public final ImageButton btnQrScan;

  @NonNull
  public final MaterialButton btnQuery;

  @NonNull
  public final TextInputEditText etServerAddress;

  @NonNull
  public final TextInputEditText etServerPort;

  @NonNull
  public final TextInputEditText etWifiPassword;

  @NonNull
  public final TextInputEditText etWifiSsid;

  @NonNull
  public final LinearLayout layoutDeviceInfo;

  @NonNull
  public final RecyclerView rvServerHistory;

  @NonNull
  public final RecyclerView rvWifiHistory;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvDeviceRssi;

  @NonNull
  public final TextView tvDeviceUid;

  @NonNull
  public final MaterialTextView tvRecentServer;

  @NonNull
  public final MaterialTextView tvRecentWifi;

  @NonNull
  public final TextView tvStatusOutput;

  /**
   * Private so the only ways to get an instance are inflate and bind, which check all views first;
   * the constructor itself only stores its arguments.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBleScan,
      @NonNull TextView btnMeasure, @NonNull MaterialButton btnPair,
      @NonNull ImageButton btnQrScan, @NonNull MaterialButton btnQuery,
      @NonNull TextInputEditText etServerAddress, @NonNull TextInputEditText etServerPort,
      @NonNull TextInputEditText etWifiPassword, @NonNull TextInputEditText etWifiSsid,
      @NonNull LinearLayout layoutDeviceInfo, @NonNull RecyclerView rvServerHistory,
      @NonNull RecyclerView rvWifiHistory, @NonNull TextView tvDeviceId,
      @NonNull TextView tvDeviceRssi, @NonNull TextView tvDeviceUid,
      @NonNull MaterialTextView tvRecentServer, @NonNull MaterialTextView tvRecentWifi,
      @NonNull TextView tvStatusOutput) {
    this.rootView = rootView;
    this.btnBleScan = btnBleScan;
    this.btnMeasure = btnMeasure;
    this.btnPair = btnPair;
    this.btnQrScan = btnQrScan;
    this.btnQuery = btnQuery;
    this.etServerAddress = etServerAddress;
    this.etServerPort = etServerPort;
    this.etWifiPassword = etWifiPassword;
    this.etWifiSsid = etWifiSsid;
    this.layoutDeviceInfo = layoutDeviceInfo;
    this.rvServerHistory = rvServerHistory;
    this.rvWifiHistory = rvWifiHistory;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceRssi = tvDeviceRssi;
    this.tvDeviceUid = tvDeviceUid;
    this.tvRecentServer = tvRecentServer;
    this.tvRecentWifi = tvRecentWifi;
    this.tvStatusOutput = tvStatusOutput;
  }

  /**
   * Returns the same root object that was passed to bind, so callers attach or display this view
   * rather than inflating the layout again.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means the root gets no layout parameters from a container, and the
   * caller must attach getRoot() to the window or a parent itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the parent must be the container the root is added to, because
   * the method calls addView on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attach set to false lets the parent create fitting layout
    // parameters for the root while adding it stays under this method's control.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Whether or not the root was attached, the same id checks in bind run before a binding is
    // returned.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A view found here but absent from a later step is discarded, because the labeled block is
    // left before any binding is built.
    missingId: {
      id = R.id.btn_ble_scan;
      ImageButton btnBleScan = ViewBindings.findChildViewById(rootView, id);
      if (btnBleScan == null) {
        break missingId;
      }

      id = R.id.btn_measure;
      TextView btnMeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasure == null) {
        break missingId;
      }

      id = R.id.btn_pair;
      MaterialButton btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.btn_qr_scan;
      ImageButton btnQrScan = ViewBindings.findChildViewById(rootView, id);
      if (btnQrScan == null) {
        break missingId;
      }

      id = R.id.btn_query;
      MaterialButton btnQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnQuery == null) {
        break missingId;
      }

      id = R.id.et_server_address;
      TextInputEditText etServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (etServerAddress == null) {
        break missingId;
      }

      id = R.id.et_server_port;
      TextInputEditText etServerPort = ViewBindings.findChildViewById(rootView, id);
      if (etServerPort == null) {
        break missingId;
      }

      id = R.id.et_wifi_password;
      TextInputEditText etWifiPassword = ViewBindings.findChildViewById(rootView, id);
      if (etWifiPassword == null) {
        break missingId;
      }

      id = R.id.et_wifi_ssid;
      TextInputEditText etWifiSsid = ViewBindings.findChildViewById(rootView, id);
      if (etWifiSsid == null) {
        break missingId;
      }

      id = R.id.layout_device_info;
      LinearLayout layoutDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceInfo == null) {
        break missingId;
      }

      id = R.id.rv_server_history;
      RecyclerView rvServerHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvServerHistory == null) {
        break missingId;
      }

      id = R.id.rv_wifi_history;
      RecyclerView rvWifiHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvWifiHistory == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_device_rssi;
      TextView tvDeviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceRssi == null) {
        break missingId;
      }

      id = R.id.tv_device_uid;
      TextView tvDeviceUid = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceUid == null) {
        break missingId;
      }

      id = R.id.tv_recent_server;
      MaterialTextView tvRecentServer = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentServer == null) {
        break missingId;
      }

      id = R.id.tv_recent_wifi;
      MaterialTextView tvRecentWifi = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentWifi == null) {
        break missingId;
      }

      id = R.id.tv_status_output;
      TextView tvStatusOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusOutput == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ScrollView; a root of any other type makes
      // this throw ClassCastException after every lookup has already succeeded.
      return new ActivityMainBinding((ScrollView) rootView, btnBleScan, btnMeasure, btnPair,
          btnQrScan, btnQuery, etServerAddress, etServerPort, etWifiPassword, etWifiSsid,
          layoutDeviceInfo, rvServerHistory, rvWifiHistory, tvDeviceId, tvDeviceRssi, tvDeviceUid,
          tvRecentServer, tvRecentWifi, tvStatusOutput);
    }
    // When several views are missing, id holds only the first one in the lookup sequence above, so
    // fixing that one may reveal the next on a later run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
