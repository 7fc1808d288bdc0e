/*
 * Runs the sign-in screen: it reads the instance, login, password and an optional second-factor
 * code, validates them, and normalizes the instance address. An insecure HTTP address must be
 * confirmed in a dialog before the request is sent through the API client. On success the session
 * is stored and the host activity, which must implement LoginListener, is told sign-in finished.
 * The API client lives with the fragment's view and is shut down in onDestroyView; callbacks check
 * isAdded because a response can arrive after the fragment has left.
 */
package ru.oblavan.mizzle.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.InstanceUrl;
import ru.oblavan.mizzle.data.api.LoginResult;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;
import ru.oblavan.mizzle.data.session.AccountStore;

public final class LoginFragment extends Fragment {

    public interface LoginListener {
        void onLoginCompleted();
    }

    private EditText instanceInput;
    private EditText loginInput;
    private EditText passwordInput;
    private EditText twoFactorInput;
    private CheckBox insecureHttpInput;
    private TextView signInButton;
    private TextView advancedAction;
    private TextView registerAction;
    private TextView errorView;
    private ProgressBar progressBar;
    private LinearLayout advancedPanel;
    private OpenVkApiClient apiClient;
    private LoginListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so the success callback can rely on listener being non-null.
        if (!(context instanceof LoginListener)) {
            throw new IllegalStateException("The host activity must implement LoginListener");
        }
        listener = (LoginListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        instanceInput = view.findViewById(R.id.instance_input);
        loginInput = view.findViewById(R.id.login_input);
        passwordInput = view.findViewById(R.id.password_input);
        twoFactorInput = view.findViewById(R.id.two_factor_input);
        insecureHttpInput = view.findViewById(R.id.allow_insecure_http);
        errorView = view.findViewById(R.id.login_error);
        progressBar = view.findViewById(R.id.login_progress);
        signInButton = view.findViewById(R.id.sign_in_button);
        advancedAction = view.findViewById(R.id.advanced_login_action);
        registerAction = view.findViewById(R.id.register_action);
        advancedPanel = view.findViewById(R.id.advanced_login_panel);
        // One client per view lifecycle, matched by shutdown in onDestroyView.
        apiClient = new OpenVkApiClient(requireContext());

        signInButton.setOnClickListener(clicked -> signIn());
        // Toggles the panel open or shut without moving focus to the code field.
        advancedAction.setOnClickListener(clicked -> showAdvanced(
                advancedPanel.getVisibility() != View.VISIBLE,
                false
        ));
        registerAction.setOnClickListener(clicked -> openRegistration());
        // Only the Done action submits; returning false for others leaves them to default
        // handling.
        passwordInput.setOnEditorActionListener((field, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onDestroyView() {
        if (apiClient != null) {
            apiClient.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Checks stop at the first empty required field; the password is read untrimmed, so leading or
     * trailing spaces are sent as typed.
     */
    private void signIn() {
        String instance = trimmedValue(instanceInput);
        String login = trimmedValue(loginInput);
        String password = rawValue(passwordInput);
        String twoFactorCode = trimmedValue(twoFactorInput);

        if (login.isEmpty()) {
            loginInput.setError(getString(R.string.required_field));
            return;
        }
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.required_field));
            return;
        }

        boolean allowInsecureHttp = insecureHttpInput.isChecked();
        final String normalizedInstance;
        try {
            normalizedInstance = OpenVkApiClient.normalizeInstance(instance, allowInsecureHttp);
        } catch (ApiException exception) {
            showAdvanced(true, false);
            instanceInput.setError(getString(R.string.invalid_instance));
            instanceInput.requestFocus();
            return;
        }

        // For an insecure address the request is sent only from the dialog's continue button, with
        // insecure HTTP allowed; cancel sends nothing. Other addresses go out with insecure HTTP
        // not allowed, even if the box is checked.
        if (InstanceUrl.isInsecure(normalizedInstance)) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.insecure_http_title)
                    .setMessage(R.string.insecure_http_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(
                            R.string.insecure_http_continue,
                            (dialog, which) -> performSignIn(
                                    normalizedInstance,
                                    login,
                                    password,
                                    twoFactorCode,
                                    true
                            )
                    )
                    .show();
            return;
        }

        performSignIn(normalizedInstance, login, password, twoFactorCode, false);
    }

    private void performSignIn(
            String normalizedInstance,
            String login,
            String password,
            String twoFactorCode,
            boolean allowInsecureHttp
    ) {
        // Loading is reset on failure or a storage error; on success it stays on because the host
        // takes over.
        setLoading(true);
        apiClient.login(
                normalizedInstance,
                login,
                password,
                twoFactorCode,
                allowInsecureHttp,
                new ApiCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        if (!isAdded()) {
                            return;
                        }
                        // A RuntimeException while storing the session is shown as an error and
                        // the form is re-enabled.
                        try {
                            new AccountStore(requireContext()).saveSession(
                                    result.getUserId(),
                                    normalizedInstance,
                                    result.getAccessToken()
                            );
                            passwordInput.setText(null);
                            listener.onLoginCompleted();
                        } catch (RuntimeException exception) {
                            showError(exception.getMessage());
                            setLoading(false);
                        }
                    }

                    @Override
                    public void onFailure(ApiException exception) {
                        if (!isAdded()) {
                            return;
                        }
                        showError(exception.getMessage());
                        String message = exception.getMessage();
                        if (message != null) {
                            String normalized = message.toLowerCase(Locale.ROOT);
                            // Case-insensitive keyword match: a message such as "Invalid 2FA code"
                            // opens the advanced panel and focuses the code field.
                            if (normalized.contains("2fa") || normalized.contains("validation")
                                    || normalized.contains("code")) {
                                showAdvanced(true, true);
                            }
                        }
                        setLoading(false);
                    }
                }
        );
    }

    /**
     * The error is hidden only when loading starts, so a message shown just before loading stops
     * stays visible.
     */
    private void setLoading(boolean loading) {
        signInButton.setEnabled(!loading);
        signInButton.setText(loading ? R.string.signing_in : R.string.sign_in);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        errorView.setText(getString(R.string.api_error, message));
        errorView.setVisibility(View.VISIBLE);
    }

    private void showAdvanced(boolean show, boolean focusCode) {
        advancedPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        advancedAction.setText(show ? R.string.login_advanced_hide : R.string.login_advanced);
        if (show && focusCode) {
            twoFactorInput.requestFocus();
        }
    }

    /**
     * Uses the entered instance when it normalizes, otherwise the built-in default, and opens its
     * "/reg" page in a browser or another app.
     */
    private void openRegistration() {
        String instance = "https://openvk.org";
        try {
            instance = OpenVkApiClient.normalizeInstance(
                    trimmedValue(instanceInput),
                    insecureHttpInput.isChecked()
            );
        } catch (ApiException ignored) {
            // Fall back to the default instance.
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(instance + "/reg")));
    }

    /**
     * Returns an empty string for missing text, so callers can test with isEmpty.
     */
    private static String trimmedValue(EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String rawValue(EditText input) {
        return input.getText() == null ? "" : input.getText().toString();
    }
}
