/*
 * Binds the member dialog layout. inflate creates it, and bind collects the root plus four
 * required child views by id into final fields. A missing child ends binding with a
 * NullPointerException naming its resource.
 */
package cn.pelvidor.cashier.retail.pkg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.pelvidor.cashier.retail.pkg.R;
import cn.pelvidor.cashier.retail.pkg.ui.member.widget.MemberHxAndBlView;

public final class DialogMemberHxAndBlBinding {
  private final LinearLayout rootView;

  /**
   * clRoot is the root view itself, so it and rootView are the same object.
   */
  public final LinearLayout clRoot;

  public final MemberHxAndBlView hxAndBlView;

  public final ImageView ivClose;

  public final TextView tvCancel;

  public final TextView tvConfirmUpdate;

  private DialogMemberHxAndBlBinding(LinearLayout rootView, LinearLayout clRoot,
      MemberHxAndBlView hxAndBlView, ImageView ivClose, TextView tvCancel,
      TextView tvConfirmUpdate) {
    this.rootView = rootView;
    this.clRoot = clRoot;
    this.hxAndBlView = hxAndBlView;
    this.ivClose = ivClose;
    this.tvCancel = tvCancel;
    this.tvConfirmUpdate = tvConfirmUpdate;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogMemberHxAndBlBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogMemberHxAndBlBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached, then added to the parent by hand when asked, so bind always sees the
    // dialog's own root.
    View root = inflater.inflate(R.layout.dialog_member_hx_and_bl, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogMemberHxAndBlBinding bind(View rootView) {
    int id;
    missingId: {
      // The root is cast first rather than looked up. A root that is not a LinearLayout throws
      // ClassCastException before any child lookup, outside the missing-view path.
      LinearLayout clRoot = (LinearLayout) rootView;

      // findViewById's generic return type casts the result at this assignment, so a view with
      // this id of another type fails with ClassCastException rather than being reported as
      // missing.
      id = R.id.hx_and_bl_view;
      MemberHxAndBlView hxAndBlView = rootView.findViewById(id);
      if (hxAndBlView == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = rootView.findViewById(id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_confirm_update;
      TextView tvConfirmUpdate = rootView.findViewById(id);
      if (tvConfirmUpdate == null) {
        break missingId;
      }

      return new DialogMemberHxAndBlBinding((LinearLayout) rootView, clRoot, hxAndBlView, ivClose,
          tvCancel, tvConfirmUpdate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
