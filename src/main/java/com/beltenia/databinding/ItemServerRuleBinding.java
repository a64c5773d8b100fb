/*
 * Gives typed access to the four child views of one server-rule row layout so callers never look
 * them up by ID themselves. The two-argument inflate builds the layout without attaching it, adds
 * it to the parent only when asked, and then hands the new root to bind. bind finds each child by
 * ID and either wraps them all in a new instance or throws, naming the first view it could not
 * find. Every field is set once in the private constructor, so an instance always holds all four
 * views.
 */
package com.beltenia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltenia.R;

public final class ItemServerRuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etRulePrefix;

  @NonNull
  public final EditText etRuleServer;

  @NonNull
  public final Switch swRuleTls;

  @NonNull
  public final TextView tvRuleName;

  private ItemServerRuleBinding(@NonNull LinearLayout rootView, @NonNull EditText etRulePrefix,
      @NonNull EditText etRuleServer, @NonNull Switch swRuleTls, @NonNull TextView tvRuleName) {
    this.rootView = rootView;
    this.etRulePrefix = etRulePrefix;
    this.etRuleServer = etRuleServer;
    this.swRuleTls = swRuleTls;
    this.tvRuleName = tvRuleName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the inflated root as the return value instead of the parent; the
    // parent still supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_server_rule, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here, so callers that attach must pass a
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerRuleBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so after a break id holds the first missing
    // view.
    missingId: {
      id = R.id.et_rule_prefix;
      EditText etRulePrefix = ViewBindings.findChildViewById(rootView, id);
      if (etRulePrefix == null) {
        break missingId;
      }

      id = R.id.et_rule_server;
      EditText etRuleServer = ViewBindings.findChildViewById(rootView, id);
      if (etRuleServer == null) {
        break missingId;
      }

      id = R.id.sw_rule_tls;
      Switch swRuleTls = ViewBindings.findChildViewById(rootView, id);
      if (swRuleTls == null) {
        break missingId;
      }

      id = R.id.tv_rule_name;
      TextView tvRuleName = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleName == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemServerRuleBinding((LinearLayout) rootView, etRulePrefix, etRuleServer,
          swRuleTls, tvRuleName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
