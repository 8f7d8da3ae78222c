/*
 * Inflates the expiry-date keyboard layout and holds its root LinearLayout and its month and year
 * grid views, so callers reach them through fields. inflate never attaches while inflating; it
 * adds the root to the parent afterwards only when asked, then hands it to bind. bind looks up
 * both grids and fails with the resource name of the first one it cannot find.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixleria.sdk.R;

/**
 * View binding of res/layout/payment_sdk_expiration_date_keyboard.xml, written by hand in the
 * shape that Android's view binding generates.
 */
public final class PaymentSdkExpirationDateKeyboardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridView expirationMonthGridView;

  @NonNull
  public final GridView expirationYearGridView;

  private PaymentSdkExpirationDateKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull GridView expirationMonthGridView, @NonNull GridView expirationYearGridView) {
    this.rootView = rootView;
    this.expirationMonthGridView = expirationMonthGridView;
    this.expirationYearGridView = expirationYearGridView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a view that is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent,
    // which bind casts to LinearLayout. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.payment_sdk_expiration_date_keyboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkExpirationDateKeyboardBinding bind(@NonNull View rootView) {
    // The id of a view that is not found is kept for the message below.
    int id;
    // Each failed lookup breaks out with id still holding the id that failed, so one error path
    // names the first missing view. When both views are found, the return leaves the method before
    // that path.
    missingId: {
      id = R.id.expirationMonthGridView;
      GridView expirationMonthGridView = rootView.findViewById(id);
      if (expirationMonthGridView == null) {
        break missingId;
      }

      id = R.id.expirationYearGridView;
      GridView expirationYearGridView = rootView.findViewById(id);
      if (expirationYearGridView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new PaymentSdkExpirationDateKeyboardBinding((LinearLayout) rootView,
          expirationMonthGridView, expirationYearGridView);
    }
    // getResourceName gives the full "package:type/name" form, used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
