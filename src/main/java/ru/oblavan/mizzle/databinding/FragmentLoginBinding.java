/*
 * Binds fragment_login, a ScrollView root that holds eleven child views. inflate builds the tree
 * from the layout and hands it to bind. bind finds each child by id in a fixed order and passes
 * them all to the private constructor. The fields then give callers direct access to the text
 * inputs, the checkbox, the progress bar and the text views, and getRoot returns the ScrollView.
 * If any id has no view, bind throws a NullPointerException naming it.
 */
package ru.oblavan.mizzle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.oblavan.mizzle.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView advancedLoginAction;

  @NonNull
  public final LinearLayout advancedLoginPanel;

  @NonNull
  public final AppCompatCheckBox allowInsecureHttp;

  @NonNull
  public final EditText instanceInput;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final EditText loginInput;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView registerAction;

  /**
   * Declared as a TextView, so whatever view carries sign_in_button must be a TextView or a
   * subclass; any other type throws ClassCastException when bind assigns the lookup result.
   */
  @NonNull
  public final TextView signInButton;

  @NonNull
  public final EditText twoFactorInput;

  /**
   * Reached only from bind once all eleven lookups have succeeded, so every field is set to a real
   * view.
   */
  private FragmentLoginBinding(@NonNull ScrollView rootView,
      @NonNull TextView advancedLoginAction, @NonNull LinearLayout advancedLoginPanel,
      @NonNull AppCompatCheckBox allowInsecureHttp, @NonNull EditText instanceInput,
      @NonNull TextView loginError, @NonNull EditText loginInput,
      @NonNull ProgressBar loginProgress, @NonNull EditText passwordInput,
      @NonNull TextView registerAction, @NonNull TextView signInButton,
      @NonNull EditText twoFactorInput) {
    this.rootView = rootView;
    this.advancedLoginAction = advancedLoginAction;
    this.advancedLoginPanel = advancedLoginPanel;
    this.allowInsecureHttp = allowInsecureHttp;
    this.instanceInput = instanceInput;
    this.loginError = loginError;
    this.loginInput = loginInput;
    this.loginProgress = loginProgress;
    this.passwordInput = passwordInput;
    this.registerAction = registerAction;
    this.signInButton = signInButton;
    this.twoFactorInput = twoFactorInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflater builds no layout params for the root ScrollView from its XML
    // layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // The parent may be null only when attachToParent is false; otherwise this call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so the error message after the block can name
    // exactly the view that was not found.
    int id;
    // A break jumps straight to the error path. Example: if instance_input is absent, the advanced
    // action, the advanced panel and the insecure-HTTP checkbox are found first, and the message
    // then names instance_input.
    missingId: {
      id = R.id.advanced_login_action;
      TextView advancedLoginAction = ViewBindings.findChildViewById(rootView, id);
      if (advancedLoginAction == null) {
        break missingId;
      }

      id = R.id.advanced_login_panel;
      LinearLayout advancedLoginPanel = ViewBindings.findChildViewById(rootView, id);
      if (advancedLoginPanel == null) {
        break missingId;
      }

      id = R.id.allow_insecure_http;
      AppCompatCheckBox allowInsecureHttp = ViewBindings.findChildViewById(rootView, id);
      if (allowInsecureHttp == null) {
        break missingId;
      }

      id = R.id.instance_input;
      EditText instanceInput = ViewBindings.findChildViewById(rootView, id);
      if (instanceInput == null) {
        break missingId;
      }

      id = R.id.login_error;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.login_input;
      EditText loginInput = ViewBindings.findChildViewById(rootView, id);
      if (loginInput == null) {
        break missingId;
      }

      id = R.id.login_progress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.register_action;
      TextView registerAction = ViewBindings.findChildViewById(rootView, id);
      if (registerAction == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      TextView signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.two_factor_input;
      EditText twoFactorInput = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorInput == null) {
        break missingId;
      }

      // The ScrollView cast runs only after every child was found, so a missing id is always
      // reported before a wrong root type.
      return new FragmentLoginBinding((ScrollView) rootView, advancedLoginAction,
          advancedLoginPanel, allowInsecureHttp, instanceInput, loginError, loginInput,
          loginProgress, passwordInput, registerAction, signInButton, twoFactorInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Stops with the resource name of the missing view, so no partly filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
