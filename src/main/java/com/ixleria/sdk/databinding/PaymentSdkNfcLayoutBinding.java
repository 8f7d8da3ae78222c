package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixleria.sdk.R;

/**
 * View binding of res/layout/payment_sdk_nfc_layout.xml (the "tap your card" overlay, included in
 * the dialog with the id nfcLayout), written by hand in view binding's shape. The overlay is the
 * layout's root, so nfcLinearLayout is the root itself, as view binding does for a root with an id.
 */
public final class PaymentSdkNfcLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nfcLinearLayout;

  @NonNull
  public final TextView nfclayouttext;

  private PaymentSdkNfcLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nfcLinearLayout, @NonNull TextView nfclayouttext) {
    this.rootView = rootView;
    this.nfcLinearLayout = nfcLinearLayout;
    this.nfclayouttext = nfclayouttext;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkNfcLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkNfcLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent true would return the parent rather than this layout's root,
    // so the root is inflated unattached and added by hand.
    View root = inflater.inflate(R.layout.payment_sdk_nfc_layout, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkNfcLayoutBinding bind(@NonNull View rootView) {
    // The id of a view that is not found is kept for the message below.
    int id;
    missingId: {
      // The root itself is the binding's nfcLinearLayout. A root that is not a LinearLayout throws
      // ClassCastException here, not the missing-view error.
      LinearLayout nfcLinearLayout = (LinearLayout) rootView;

      id = R.id.nfclayouttext;
      TextView nfclayouttext = rootView.findViewById(id);
      if (nfclayouttext == null) {
        break missingId;
      }

      return new PaymentSdkNfcLayoutBinding((LinearLayout) rootView, nfcLinearLayout,
          nfclayouttext);
    }
    // The first id not found is reported by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
