/*
 * Binds a layout with a LinearLayout root holding a FrameLayout container and a close button.
 * inflate builds the tree from the dialog_qr_scan layout and bind looks up both children by id.
 * The binding is created only when both exist; otherwise a NullPointerException names the first
 * missing id.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beltenia.R;

public final class DialogQrScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A FrameLayout field, so callers can add child views into it at run time.
   */
  @NonNull
  public final FrameLayout barcodeContainer;

  @NonNull
  public final MaterialButton btnQrClose;

  private DialogQrScanBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout barcodeContainer, @NonNull MaterialButton btnQrClose) {
    this.rootView = rootView;
    this.barcodeContainer = barcodeContainer;
    this.btnQrClose = btnQrClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout parameters here; attaching happens only through the
    // explicit addView below.
    View root = inflater.inflate(R.layout.dialog_qr_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQrScanBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.barcode_container;
      FrameLayout barcodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (barcodeContainer == null) {
        break missingId;
      }

      id = R.id.btn_qr_close;
      MaterialButton btnQrClose = ViewBindings.findChildViewById(rootView, id);
      if (btnQrClose == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout, or ClassCastException is
      // thrown.
      return new DialogQrScanBinding((LinearLayout) rootView, barcodeContainer, btnQrClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
