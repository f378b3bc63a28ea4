/*
 * Binds the URL configuration layout. inflate creates it, and bind looks up eleven URL edit
 * fields, a switch, two action texts and an included title whose own binding is built from the
 * included view. Every lookup is required: the first one missing ends binding with a
 * NullPointerException naming its resource, and no binding object is created.
 */
package cn.pelvidor.cashier.retail.pkg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import cn.pelvidor.cashier.retail.pkg.R;
import cn.pelvidor.lib.uikit.databinding.UikitLayoutTitleBinding;

public final class ActivityTestUrlConfigBinding {
  private final LinearLayout rootView;

  /**
   * This field and those below are set once in the constructor and are never null, because bind
   * refuses to build the object when any view is missing.
   */
  public final EditText etBaseUrl;

  public final EditText etCoreUrl;

  public final EditText etCrmUrl;

  public final EditText etFcUrl;

  public final EditText etLoginUrl;

  public final EditText etMarketUrl;

  public final EditText etNewBaseUrl;

  public final EditText etOrderUrl;

  public final EditText etOssUrl;

  public final EditText etPayUrl;

  public final EditText etWebUrl;

  /**
   * Holds the binding of the included title layout rather than a bare view, so the title's child
   * views are reached through it.
   */
  public final UikitLayoutTitleBinding includeTitle;

  public final Switch sbKeySecret;

  public final TextView tvConfirm;

  public final TextView tvReset;

  /**
   * Private, so instances come only from bind, which has already checked every view.
   */
  private ActivityTestUrlConfigBinding(LinearLayout rootView, EditText etBaseUrl,
      EditText etCoreUrl, EditText etCrmUrl, EditText etFcUrl, EditText etLoginUrl,
      EditText etMarketUrl, EditText etNewBaseUrl, EditText etOrderUrl, EditText etOssUrl,
      EditText etPayUrl, EditText etWebUrl, UikitLayoutTitleBinding includeTitle,
      Switch sbKeySecret, TextView tvConfirm, TextView tvReset) {
    this.rootView = rootView;
    this.etBaseUrl = etBaseUrl;
    this.etCoreUrl = etCoreUrl;
    this.etCrmUrl = etCrmUrl;
    this.etFcUrl = etFcUrl;
    this.etLoginUrl = etLoginUrl;
    this.etMarketUrl = etMarketUrl;
    this.etNewBaseUrl = etNewBaseUrl;
    this.etOrderUrl = etOrderUrl;
    this.etOssUrl = etOssUrl;
    this.etPayUrl = etPayUrl;
    this.etWebUrl = etWebUrl;
    this.includeTitle = includeTitle;
    this.sbKeySecret = sbKeySecret;
    this.tvConfirm = tvConfirm;
    this.tvReset = tvReset;
  }

  /**
   * Returns the LinearLayout passed to bind, which is the root the layout inflated.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityTestUrlConfigBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and adds the root afterwards, so bind always gets the layout's own
   * root. The one-argument form passes no parent and never attaches.
   */
  public static ActivityTestUrlConfigBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_test_url_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityTestUrlConfigBinding bind(View rootView) {
    int id;
    // Lookups run in a fixed order. A null result breaks out of the block with id still set to the
    // missing view's id.
    missingId: {
      id = R.id.et_base_url;
      EditText etBaseUrl = rootView.findViewById(id);
      if (etBaseUrl == null) {
        break missingId;
      }

      id = R.id.et_core_url;
      EditText etCoreUrl = rootView.findViewById(id);
      if (etCoreUrl == null) {
        break missingId;
      }

      id = R.id.et_crm_url;
      EditText etCrmUrl = rootView.findViewById(id);
      if (etCrmUrl == null) {
        break missingId;
      }

      id = R.id.et_fc_url;
      EditText etFcUrl = rootView.findViewById(id);
      if (etFcUrl == null) {
        break missingId;
      }

      id = R.id.et_login_url;
      EditText etLoginUrl = rootView.findViewById(id);
      if (etLoginUrl == null) {
        break missingId;
      }

      id = R.id.et_market_url;
      EditText etMarketUrl = rootView.findViewById(id);
      if (etMarketUrl == null) {
        break missingId;
      }

      id = R.id.et_new_base_url;
      EditText etNewBaseUrl = rootView.findViewById(id);
      if (etNewBaseUrl == null) {
        break missingId;
      }

      id = R.id.et_order_url;
      EditText etOrderUrl = rootView.findViewById(id);
      if (etOrderUrl == null) {
        break missingId;
      }

      id = R.id.et_oss_url;
      EditText etOssUrl = rootView.findViewById(id);
      if (etOssUrl == null) {
        break missingId;
      }

      id = R.id.et_pay_url;
      EditText etPayUrl = rootView.findViewById(id);
      if (etPayUrl == null) {
        break missingId;
      }

      id = R.id.et_web_url;
      EditText etWebUrl = rootView.findViewById(id);
      if (etWebUrl == null) {
        break missingId;
      }

      // The include is found by its own id and then bound as a whole through its own binding
      // class.
      id = R.id.include_title;
      View includeTitle = rootView.findViewById(id);
      if (includeTitle == null) {
        break missingId;
      }
      UikitLayoutTitleBinding binding_includeTitle = UikitLayoutTitleBinding.bind(includeTitle);

      id = R.id.sb_key_secret;
      Switch sbKeySecret = rootView.findViewById(id);
      if (sbKeySecret == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = rootView.findViewById(id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tv_reset;
      TextView tvReset = rootView.findViewById(id);
      if (tvReset == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout. Any other root throws ClassCastException
      // here, after all the lookups have succeeded.
      return new ActivityTestUrlConfigBinding((LinearLayout) rootView, etBaseUrl, etCoreUrl,
          etCrmUrl, etFcUrl, etLoginUrl, etMarketUrl, etNewBaseUrl, etOrderUrl, etOssUrl, etPayUrl,
          etWebUrl, binding_includeTitle, sbKeySecret, tvConfirm, tvReset);
    }
    // getResourceName turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
