/*
 * Shows cache usage, clears caches after a confirmation dialog, and passes a confirmed logout to
 * the host activity. The API client lives only as long as the view: it is created in onViewCreated
 * and shut down in onDestroyView. Because of that, callbacks that arrive late check isAdded() and
 * whether cacheSummary has been nulled before touching the UI. A successful clear triggers a fresh
 * stats load, so the summary shows the new sizes.
 */
package ru.oblavan.mizzle.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.oblavan.mizzle.R;
import ru.oblavan.mizzle.data.api.ApiCallback;
import ru.oblavan.mizzle.data.api.ApiException;
import ru.oblavan.mizzle.data.api.OpenVkApiClient;

public final class SettingsFragment extends Fragment {

    private SettingsListener listener;
    private OpenVkApiClient apiClient;
    private TextView cacheSummary;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing here surfaces a wrong host as soon as the fragment attaches, rather than when
        // the user first confirms logout.
        if (!(context instanceof SettingsListener)) {
            throw new IllegalStateException("Host activity must implement SettingsListener");
        }
        listener = (SettingsListener) context;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view gets a new client, because the previous one was shut down in
        // onDestroyView.
        apiClient = new OpenVkApiClient(requireContext());
        cacheSummary = view.findViewById(R.id.settings_cache_summary);
        view.findViewById(R.id.settings_cache).setOnClickListener(clicked -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_cache_clear_title)
                .setMessage(R.string.settings_cache_clear_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.clear, (dialog, which) -> clearCache())
                .show());
        // Stats are requested once per view creation, and again only after a successful clear.
        loadCacheStats();
        view.findViewById(R.id.settings_logout).setOnClickListener(clicked -> new AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout_confirmation_title)
                .setMessage(R.string.logout_confirmation_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, (dialog, which) -> {
                    // listener is nulled in onDetach, so a confirmation arriving after detach is
                    // dropped.
                    if (listener != null) {
                        listener.onLogoutConfirmed();
                    }
                })
                .show());
    }

    private void loadCacheStats() {
        apiClient.loadCacheStats(new ApiCallback<OpenVkApiClient.CacheStats>() {
            @Override
            public void onSuccess(OpenVkApiClient.CacheStats value) {
                // requireContext() and getString() throw when the fragment is not added, so the
                // callback stops early once the fragment has been removed or its view destroyed.
                if (!isAdded() || cacheSummary == null) {
                    return;
                }
                cacheSummary.setText(getString(R.string.settings_cache_summary,
                        Formatter.formatShortFileSize(requireContext(), value.getMemoryBytes()),
                        Formatter.formatShortFileSize(requireContext(), value.getDiskBytes()),
                        value.getProfileEntries()));
            }

            @Override
            public void onFailure(ApiException exception) {
                // The error text is shown whenever the summary view still exists.
                if (cacheSummary != null) {
                    cacheSummary.setText(R.string.settings_cache_error);
                }
            }
        });
    }

    private void clearCache() {
        // The placeholder stays until either the reloaded stats or the error text replaces it.
        cacheSummary.setText(R.string.loading);
        apiClient.clearCaches(new ApiCallback<OpenVkApiClient.CacheStats>() {
            @Override
            public void onSuccess(OpenVkApiClient.CacheStats ignored) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(requireContext(), R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show();
                // The stats passed to this callback are not used; a separate load fills the
                // summary instead.
                loadCacheStats();
            }

            @Override
            public void onFailure(ApiException exception) {
                // cacheSummary is null once the view is destroyed, even while still added.
                if (isAdded() && cacheSummary != null) {
                    cacheSummary.setText(R.string.settings_cache_error);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps dialog callbacks from calling into an activity that is no
        // longer attached.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (apiClient != null) {
            // The null check covers a view that was destroyed before onViewCreated ran.
            apiClient.shutdown();
        }
        // Pending callbacks treat a null summary as a sign that the view is gone.
        cacheSummary = null;
        super.onDestroyView();
    }

    public interface SettingsListener {
        void onLogoutConfirmed();
    }
}
