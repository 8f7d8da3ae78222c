/*
 * Binds the dialog's header layout: the shop name, order and currency texts and the back button.
 * inflate builds the view tree without attaching it and adds it to the parent only when asked,
 * then bind looks up the four ids in a fixed order. The first id not found is named in a
 * NullPointerException. The binding is built only when all four views are present and the root is
 * a LinearLayout.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixleria.sdk.R;

/**
 * View binding of res/layout/payment_sdk_payment_header.xml (the dialog's header, included with
 * the id payment_sdk_payment_header_include), written by hand in view binding's shape.
 */
public final class PaymentSdkPaymentHeaderBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currencyTextView;

  @NonNull
  public final TextView orderTextView;

  @NonNull
  public final ImageButton paymentSdkHeaderBackButton;

  @NonNull
  public final TextView shopNameView;

  private PaymentSdkPaymentHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView currencyTextView, @NonNull TextView orderTextView,
      @NonNull ImageButton paymentSdkHeaderBackButton, @NonNull TextView shopNameView) {
    this.rootView = rootView;
    this.currencyTextView = currencyTextView;
    this.orderTextView = orderTextView;
    this.paymentSdkHeaderBackButton = paymentSdkHeaderBackButton;
    this.shopNameView = shopNameView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only gives layout parameters here; it must be non-null when attachToParent is
    // true, since the root is added to it below.
    View root = inflater.inflate(R.layout.payment_sdk_payment_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentHeaderBinding bind(@NonNull View rootView) {
    // The id of a view that is not found is kept for the message below.
    int id;
    // Lookups run in this order, so when several views are missing only the first one,
    // currencyTextView, is named in the message.
    missingId: {
      id = R.id.currencyTextView;
      TextView currencyTextView = rootView.findViewById(id);
      if (currencyTextView == null) {
        break missingId;
      }

      id = R.id.orderTextView;
      TextView orderTextView = rootView.findViewById(id);
      if (orderTextView == null) {
        break missingId;
      }

      id = R.id.payment_sdk_header_back_button;
      // The view with this id must be an ImageButton, or the assignment fails with a
      // ClassCastException.
      ImageButton paymentSdkHeaderBackButton = rootView.findViewById(id);
      if (paymentSdkHeaderBackButton == null) {
        break missingId;
      }

      id = R.id.shopNameView;
      TextView shopNameView = rootView.findViewById(id);
      if (shopNameView == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after all four lookups have succeeded.
      return new PaymentSdkPaymentHeaderBinding((LinearLayout) rootView, currencyTextView,
          orderTextView, paymentSdkHeaderBackButton, shopNameView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the missing id, e.g.
    // "com.ixleria.sdk:id/orderTextView".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
