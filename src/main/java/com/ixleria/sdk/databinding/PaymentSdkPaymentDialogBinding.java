/*
 * Binds the payment dialog's layout to typed fields, one per view id it needs. inflate builds the
 * view tree without attaching it, adds it to the parent only when asked, then hands it to bind.
 * bind looks up each id in a fixed order and passes the two included layouts to their own
 * bindings. The first id it does not find stops the lookup and is named in a NullPointerException,
 * so a binding is only built once every view is present.
 */
package com.ixleria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixleria.sdk.R;
import com.ixleria.sdk.manager.WebManager;

/**
 * View binding of res/layout/payment_sdk_payment_dialog.xml, written by hand in the shape that
 * Android's view binding generates: one field per view id, the included layouts as their own
 * bindings.
 */
public final class PaymentSdkPaymentDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView formLayoutScrollView;

  @NonNull
  public final FrameLayout loadingPanel;

  /**
   * The included tap-your-card overlay, bound by PaymentSdkNfcLayoutBinding.bind with the included
   * view as that binding's root.
   */
  @NonNull
  public final PaymentSdkNfcLayoutBinding nfcLayout;

  @NonNull
  public final PaymentSdkPaymentHeaderBinding paymentSdkPaymentHeaderInclude;

  /**
   * The view with id webRenderer must be a WebManager; a view of another class fails with a
   * ClassCastException when bind assigns it.
   */
  @NonNull
  public final WebManager webRenderer;

  @NonNull
  public final FrameLayout webViewLayout;

  private PaymentSdkPaymentDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView formLayoutScrollView, @NonNull FrameLayout loadingPanel,
      @NonNull PaymentSdkNfcLayoutBinding nfcLayout,
      @NonNull PaymentSdkPaymentHeaderBinding paymentSdkPaymentHeaderInclude,
      @NonNull WebManager webRenderer, @NonNull FrameLayout webViewLayout) {
    this.rootView = rootView;
    this.formLayoutScrollView = formLayoutScrollView;
    this.loadingPanel = loadingPanel;
    this.nfcLayout = nfcLayout;
    this.paymentSdkPaymentHeaderInclude = paymentSdkPaymentHeaderInclude;
    this.webRenderer = webRenderer;
    this.webViewLayout = webViewLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attaching is done below, so parent must not
    // be null when attachToParent is true.
    View root = inflater.inflate(R.layout.payment_sdk_payment_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaymentSdkPaymentDialogBinding bind(@NonNull View rootView) {
    // The id of a view that is not found is kept for the message below.
    int id;
    // Each break leaves this block with id still holding the id just looked up, and skips the
    // return to reach the throw below.
    missingId: {
      id = R.id.formLayoutScrollView;
      ScrollView formLayoutScrollView = rootView.findViewById(id);
      if (formLayoutScrollView == null) {
        break missingId;
      }

      id = R.id.loadingPanel;
      FrameLayout loadingPanel = rootView.findViewById(id);
      if (loadingPanel == null) {
        break missingId;
      }

      id = R.id.nfcLayout;
      View nfcLayout = rootView.findViewById(id);
      if (nfcLayout == null) {
        break missingId;
      }
      // A view missing inside the included overlay makes the nested bind throw, naming that inner
      // id before the later ids here are checked.
      PaymentSdkNfcLayoutBinding binding_nfcLayout = PaymentSdkNfcLayoutBinding.bind(nfcLayout);

      id = R.id.payment_sdk_payment_header_include;
      View paymentSdkPaymentHeaderInclude = rootView.findViewById(id);
      if (paymentSdkPaymentHeaderInclude == null) {
        break missingId;
      }
      PaymentSdkPaymentHeaderBinding binding_paymentSdkPaymentHeaderInclude =
          PaymentSdkPaymentHeaderBinding.bind(paymentSdkPaymentHeaderInclude);

      id = R.id.webRenderer;
      WebManager webRenderer = rootView.findViewById(id);
      if (webRenderer == null) {
        break missingId;
      }

      id = R.id.webViewLayout;
      FrameLayout webViewLayout = rootView.findViewById(id);
      if (webViewLayout == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails this cast only after every lookup
      // has succeeded.
      return new PaymentSdkPaymentDialogBinding((LinearLayout) rootView, formLayoutScrollView,
          loadingPanel, binding_nfcLayout, binding_paymentSdkPaymentHeaderInclude, webRenderer,
          webViewLayout);
    }
    // getResourceName gives the full name of the id, e.g. "com.ixleria.sdk:id/loadingPanel", for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
