/*
 * Shows a prompt to update the app with two modes. In update mode the button checks for, or
 * requests, the WRITE_EXTERNAL_STORAGE permission, and once it is granted it calls the
 * DismissListener. In settings mode the button starts the intent from
 * DeepLinkUtils.createSettingsIntent. applyMode records the mode in dialogMode and sets the texts.
 * The click handler and the analytics labels read dialogMode to choose their action. The first
 * mode depends on shouldShowRequestPermissionRationale. A denied request switches to settings
 * mode, and each resume after a pause recomputes the mode from the actual permission state.
 */
package com.dalribex.refactor.update;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.betfair.sportsbook.R;

import androidx.core.content.ContextCompat;

import base.BaseFragment;

import util.DeepLinkUtils;

import core.AnalyticsTracker;

import di.FragmentComponent;

import javax.inject.Inject;

public class ForceUpdateFragment
        extends BaseFragment {
    /**
     * Values for dialogMode; only these two are handled by applyMode and onUpdateClicked.
     */
    private static final int MODE_UPDATE = 1;
    private static final int MODE_OPEN_SETTINGS = 2;

    @BindView(R.id.logo) protected ImageView mLogoImage;
    @BindView(R.id.title) protected TextView mTitleText;
    @BindView(R.id.description) protected TextView mDescriptionText;
    @BindView(R.id.bottom_hint) protected TextView mBottomHintText;
    @BindView(R.id.button) protected TextView mGoToButton;

    @Inject AnalyticsTracker analyticsTracker;

    /**
     * Starts as MODE_UPDATE until onViewCreated applies the real mode.
     */
    private int dialogMode = MODE_UPDATE;
    /**
     * Set only by newInstance and not saved in the arguments, so an instance created any other way
     * has it null, and notifyDismiss then does nothing.
     */
    private DismissListener dismissListener;
    /**
     * Set on each pause and never reset, so every resume after the first pause refreshes the mode.
     */
    private boolean wasPaused;

    public static ForceUpdateFragment newInstance(final DismissListener dismissListener) {
        ForceUpdateFragment frag = new ForceUpdateFragment();
        frag.dismissListener = dismissListener;
        return frag;
    }

    /**
     * The request code that onRequestPermissionsResult matches to recognise this fragment's
     * storage request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suggest_update,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLogoAndHint();
        // shouldShowRequestPermissionRationale returns true when the user has already denied the
        // permission once, so the prompt opens directly in settings mode; otherwise it starts in
        // update mode.
        applyMode(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? MODE_OPEN_SETTINGS : MODE_UPDATE);
    }

    @Override public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_STORAGE_PERMISSION:
            // An empty grantResults array, which the platform returns for a cancelled request,
            // counts as a denial and moves the prompt to settings mode.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                notifyDismiss();
            } else {
                applyMode(MODE_OPEN_SETTINGS);
            }
        }
    }

    @Override protected void inject(FragmentComponent fragmentComponent) {
        fragmentComponent.inject(this);
    }

    @OnClick(R.id.button) protected void onUpdateClicked() {
        // The analytics labels follow the mode: update mode sends the update label and update
        // dimension, and settings mode sends the go-to-settings pair.
        final boolean update = dialogMode == MODE_UPDATE;
        final String category = getString(update ? R.string.ga_dialog_update_update_label : R.string.ga_force_update_go_to_settings_label);
        final String dimension = getString(update ? R.string.ga_dialog_force_update_cd3 : R.string.ga_force_update_cd3);
        analyticsTracker.trackEvent("clicked",
                category, dimension);

        switch (dialogMode) {
            case MODE_UPDATE: {
                handleUpdateAction();
                break;
            }
            case MODE_OPEN_SETTINGS: {
                openSettings();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fires on every resume, including each return from the permission dialog or from
        // settings.
        analyticsTracker.trackOpened("opened",
                getString(R.string.ga_dialog_force_update_opened_label), getString(R.string.ga_dialog_force_update_cd3));
        // The first resume is skipped so the mode chosen in onViewCreated stands. Later resumes
        // use the real grant state: granted gives update mode and denied gives settings mode.
        if(wasPaused)
            refreshMode();
    }

    private void showLogoAndHint() {
        mLogoImage.setVisibility(View.VISIBLE);
        mBottomHintText.setVisibility(View.VISIBLE);
    }

    private void refreshMode() {
        // Even when the permission is now granted, this only switches to update mode; the dismiss
        // waits until the button is clicked.
        applyMode(hasStoragePermission() ? MODE_UPDATE : MODE_OPEN_SETTINGS);
    }

    private void applyMode(final int dialogMode) {

        this.dialogMode = dialogMode;

        // The title and description are the same in both modes; only the hint and the button label
        // differ.
        mTitleText.setText(getString(R.string.force_update_dialog_title));
        mDescriptionText.setText(getString(R.string.force_update_dialog_body));

        switch (dialogMode) {
            case MODE_UPDATE: {
                break;
            }
            case MODE_OPEN_SETTINGS: {
                // Logged each time settings mode is applied, including when a resume applies it
                // again.
                analyticsTracker.trackEvent("saw",
                        getString(R.string.ga_force_update_go_to_settings_label), getString(R.string.ga_force_update_cd3));
                break;
            }
        }

        mBottomHintText.setText(buildBottomHint(dialogMode == MODE_UPDATE));
        mGoToButton.setText(dialogMode == MODE_UPDATE ? R.string.update_button : R.string.settings_button);
    }

    private String buildBottomHint(final boolean update) {
        if(update) {
            return getString(R.string.force_update_dialog_upper_details);
        }
        else {
            // Settings mode shows the upper and lower details joined by the two-argument format
            // string two_newlines_between_strings.
            return String.format(getString(R.string.two_newlines_between_strings),
                    getString(R.string.force_update_dialog_upper_details),
                    getString(R.string.force_update_dialog_lower_details));
        }
    }

    private void handleUpdateAction() {
        // An existing grant dismisses at once. Otherwise the permission is requested and the
        // answer arrives in onRequestPermissionsResult.
        if(hasStoragePermission()) {
            notifyDismiss();
        }
        else {//request permission, refresh when back
            requestStoragePermission();
        }
    }

    private void notifyDismiss() {
        if(dismissListener != null)
            dismissListener.onDismiss();
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                REQUEST_STORAGE_PERMISSION);
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openSettings() {
        // requireContext throws if the fragment is no longer attached, so the button only works
        // while it is shown.
        startActivity(DeepLinkUtils.createSettingsIntent(requireContext()));
    }

    /**
     * Called once the storage permission is granted, either when the button is clicked or from the
     * permission result.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
