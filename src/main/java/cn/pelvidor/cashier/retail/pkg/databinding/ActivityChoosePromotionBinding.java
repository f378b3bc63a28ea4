/*
 * Binds the promotion-choice layout. inflate creates the layout, and bind looks up its three
 * required views by id and hands them out as final fields. A view missing from the layout stops
 * binding with a NullPointerException that names its resource.
 */
package cn.pelvidor.cashier.retail.pkg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.pelvidor.cashier.retail.pkg.R;

public final class ActivityChoosePromotionBinding {
  private final LinearLayout rootView;

  public final LinearLayout llActivities;

  public final TextView tvConfirm;

  public final TextView tvWarning;

  private ActivityChoosePromotionBinding(LinearLayout rootView, LinearLayout llActivities,
      TextView tvConfirm, TextView tvWarning) {
    this.rootView = rootView;
    this.llActivities = llActivities;
    this.tvConfirm = tvConfirm;
    this.tvWarning = tvWarning;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityChoosePromotionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated unattached and then added by hand, so bind always receives the inflated
   * root rather than the parent.
   */
  public static ActivityChoosePromotionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_choose_promotion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityChoosePromotionBinding bind(View rootView) {
    int id;
    // id always holds the last id looked up, so breaking out of this block reports exactly the
    // view that was missing.
    missingId: {
      id = R.id.ll_activities;
      LinearLayout llActivities = rootView.findViewById(id);
      if (llActivities == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = rootView.findViewById(id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tv_warning;
      TextView tvWarning = rootView.findViewById(id);
      if (tvWarning == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; any other root fails here with a
      // ClassCastException.
      return new ActivityChoosePromotionBinding((LinearLayout) rootView, llActivities, tvConfirm,
          tvWarning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
