/*
 * View binding for the title bar layout. inflate builds the layout and bind looks up the back
 * icon, the right text and the title, each of which must exist. The root view must be a
 * RelativeLayout.
 */
package cn.pelvidor.lib.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.pelvidor.lib.uikit.R;

public final class UikitLayoutTitleBinding {
  private final RelativeLayout rootView;

  public final ImageView ivBack;

  public final TextView tvRight;

  public final TextView tvTitle;

  private UikitLayoutTitleBinding(RelativeLayout rootView, ImageView ivBack, TextView tvRight,
      TextView tvTitle) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvRight = tvRight;
    this.tvTitle = tvTitle;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Has no parent, so the root gets no layout params from a container.
   */
  public static UikitLayoutTitleBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static UikitLayoutTitleBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated with the parent for its layout params but not attached, so attaching is decided on
    // the next line.
    View root = inflater.inflate(R.layout.uikit_layout_title, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static UikitLayoutTitleBinding bind(View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break reports the first view that is
    // missing.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_right;
      TextView tvRight = rootView.findViewById(id);
      if (tvRight == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here.
      return new UikitLayoutTitleBinding((RelativeLayout) rootView, ivBack, tvRight, tvTitle);
    }
    // Turns the id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
