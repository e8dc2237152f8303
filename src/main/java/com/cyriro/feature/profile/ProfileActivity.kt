/*
 * Shows the signed-in user's profile screen: account status, login details, plan expiry and
 * avatar, with actions to upgrade, change email or password, edit the photo and log out. setupView
 * wires the listeners, calls isSessionValid to fill every section from PremiumManager and
 * currentUser, and then registers with the event bus; onDestroy unregisters. Account-change and
 * sign-up events rerun the same refresh. Photo picks return through onActivityResult to EasyImage
 * and then go to uploadPhoto. Logout and upload each hold a loading dialog until their
 * lifecycle-bound stream finishes, and edits that change the profile set RESULT_OK so the caller
 * can tell something was edited.
 */
package com.cyriro.feature.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.cache.AppUser
import com.cyriro.cache.SessionManager
import com.cyriro.cache.Subscription
import com.cyriro.dialog.DialogFactory
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.NavigationSignUpEvent
import com.cyriro.extensions.ActivityUtils
import com.cyriro.extensions.setTextColorRes
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.displayName
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.settings.ChangeEmailActivity
import com.cyriro.feature.settings.ChangePasswordActivity
import com.cyriro.feature.upgrade.PaymentPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.platform.DateUtils
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.NetworkChecker
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.UserSessionManager
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_profile.*
import timber.log.Timber
import org.greenrobot.eventbus.Subscribe
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class ProfileActivity : BaseActivity() {

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_profile, container, false)
    }

    override fun setupView(rootView: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.nav_profile)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Runs the same refresh the event handlers use, so the first render and later updates
        // share one path.
        isSessionValid()

        buttonRestoreOrUpgrade.setOnClickListener { onUpgradeClicked() }

        profileLayout.setOnClickListener {
            // Every option in the photo dialog leads to an upload or a save, so the dialog opens
            // only when connected; offline taps only show a snackbar.
            if (NetworkChecker.isConnected(this)) {
                openPhotoDialog()

            } else {
                showSnackbar(getString(R.string.network_connection_required))
            }
        }

        buttonChangeEmail.setOnClickListener {
            val intent = ChangeEmailActivity.createIntent(this)
            // Started for a result so onActivityResult can refresh the email when it returns
            // RESULT_OK; the password screen is started without one, since nothing shown here
            // reads its outcome.
            startActivityForResult(intent, REQUEST_CHANGE_EMAIL)
        }

        buttonChangePassword.setOnClickListener {
            val intent = ChangePasswordActivity.createIntent(this)
            startActivity(intent)
        }

        buttonLogout.setOnClickListener {
            showLogoutConfirmation()
        }

        buttonAccountStatus.setOnClickListener {
            // The current premium status is mapped to a PaymentPath, which is both logged and
            // handed to the dialog in UPGRADE mode.
            val paymentPath = PaymentPath.fromPremiumStatus(PremiumManager.premiumStatus())
            AnalyticsTracker.trackAccountStatus(paymentPath)

            val dialogFragment = PremiumPathFragment.newInstance(paymentPath, UpgradeMode.UPGRADE)
            dialogFragment.show(supportFragmentManager, "premiumPath")
        }

        rootUpgrade.setOnClickListener {
            val intent = PremiumManager.createUpgradeIntent(this, currentProfile)
            // The upgrade screen opens on every tap; the view-premium event is logged only when
            // the profile already has premium access.
            if (PremiumManager.hasPremiumAccess(currentProfile)) {
                AnalyticsTracker.trackViewPremium()
            }
            startActivity(intent)
        }

        val premiumStatus = PremiumManager.premiumStatus()
        // Hidden for the two top tiers; isSessionValid applies the same rule again on every
        // refresh.
        rootUpgrade.visibility = if (premiumStatus == PremiumStatus.ULTIMATE || premiumStatus == PremiumStatus.SUBSCRIPTION) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Registered after the first refresh; onDestroy unregisters, so events reach this activity
        // only between setupView and destruction.
        EventBusHelper.register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful email change refreshes the account section and marks this screen's own
        // result as OK.
        if (requestCode == REQUEST_CHANGE_EMAIL && resultCode == Activity.RESULT_OK) {
            updateAccountInfo()
            setResult(Activity.RESULT_OK)
        }

        // Every result, including the email one, is also passed to EasyImage; picks go to
        // uploadPhoto and picker errors go to showPhotoError.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource, type: Int) {
                // Only the first picked file is uploaded; any others are ignored.
                uploadPhoto(imageFiles[0])
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                showPhotoError(e!!)
            }

            override fun onCanceled(source: EasyImage.ImageSource, type: Int) {
                super.onCanceled(source, type)

                // A cancelled camera capture can leave a file behind, so it is deleted; cancelled
                // gallery picks need no cleanup.
                if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                    EasyImage.lastlyTakenButCanceledPhoto(this@ProfileActivity)?.delete()
                }
            }
        })
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Account changes and sign-up navigation both rerun the full refresh, so status, login details
     * and expiry follow the new session.
     */
    @Subscribe fun onEvent(event: AccountChangedEvent) {
        isSessionValid()
    }

    @Subscribe fun onEvent(event: NavigationSignUpEvent) {
        isSessionValid()
    }

    /**
     * Returns nothing and checks nothing; it redraws status, upgrade visibility, account info,
     * avatar and expiry from current state.
     */
    private fun isSessionValid() {
        val premiumStatus = PremiumManager.premiumStatus()
        textAccountStatus.visibility = View.VISIBLE

        rootUpgrade.visibility = if (premiumStatus == PremiumStatus.ULTIMATE || premiumStatus == PremiumStatus.SUBSCRIPTION) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Free and classic users see the restore-or-upgrade button, while subscription and
        // ultimate users do not; any other status leaves the label and button as they were.
        when (premiumStatus) {
            PremiumStatus.FREE -> {
                textAccountStatus.setText(R.string.free)
                buttonRestoreOrUpgrade.visibility = View.VISIBLE
            }
            PremiumStatus.CLASSIC -> {
                textAccountStatus.setText(R.string.classic)
                buttonRestoreOrUpgrade.visibility = View.VISIBLE
            }
            PremiumStatus.SUBSCRIPTION -> {
                textAccountStatus.setText(R.string.subscription)
                buttonRestoreOrUpgrade.visibility = View.GONE
            }
            PremiumStatus.ULTIMATE -> {
                textAccountStatus.setText(R.string.ultimate)
                buttonRestoreOrUpgrade.visibility = View.GONE
            }
            else -> {}
        }

        updateAccountInfo()
        // The avatar is rebound from currentUser after the account info; updateExpiration runs
        // last and picks its own expiry source.
        profileLayout.bindProfile(true, currentUser)
        updateExpiration()
    }

    private fun updateAccountInfo() {
        // Falls back to the generic account heading when the user has no display name.
        textUsernameHeader.text = currentUser.displayName()
                ?: resources.getString(R.string.account_information)

        val loginProvider = currentUser.loginProvider

        // Logout is shown for every provider except NONE.
        buttonLogout.visibility = if (loginProvider !== AppUser.LoginProvider.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Account details are shown only for email logins and for NONE; other providers hide the
        // section.
        rootAccountInformation.visibility = if (loginProvider === AppUser.LoginProvider.EMAIL || loginProvider === AppUser.LoginProvider.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        textAccountType.text = loginProvider.label
        // Example: an EMAIL user sees their address, a NONE user sees the no-email message, and
        // any other provider gets an empty text inside the hidden section.
        textEmail.text = when (loginProvider) {
            AppUser.LoginProvider.EMAIL -> currentUser.email
            AppUser.LoginProvider.NONE -> resources.getString(R.string.account_information_no_email)
            else -> ""
        }
    }

    private fun updateExpiration() {
        val now = Date()
        val premiumStatus = PremiumManager.premiumStatus()
        val subscription = PremiumManager.subscription()

        // Subscription dates are used only when the status is SUBSCRIPTION and a subscription
        // record exists; in every other case, including a SUBSCRIPTION status with no record, the
        // profile's license expiration date is used.
        if (premiumStatus === PremiumStatus.SUBSCRIPTION && subscription != null) {
            updateSubscriptionExpiry(subscription, now)
        } else {
            updateExpirationDisplay(currentProfile.licenseExpirationDate, now)
        }
    }

    private fun updateSubscriptionExpiry(subscription: Subscription, now: Date) {
        val expiresAt = subscription.expiresAt

        // A missing or past expiry hides the whole expiry row.
        if (expiresAt != null && expiresAt.after(now)) {
            rootExpires.visibility = View.VISIBLE

            // The count comes from DateUtils.daysBetween with the later date first, converted with
            // toInt().
            val daysLeft: Int = DateUtils.daysBetween(expiresAt, now).toInt()
            // Ten years or more left is shown as lifetime access
            if (daysLeft < 3650) {
                // Auto-renewing plans show a renewal date with no warning colour; other plans go
                // through showExpirationInfo.
                if (subscription.willAutoRenew) {
                    showRenewalInfo(expiresAt, daysLeft)
                } else {
                    showExpirationInfo(expiresAt, daysLeft)
                }
                textDaysLeft.visibility = View.VISIBLE

            } else {
                // Example: an expiry 4000 days away gives 4000 >= 3650, so the label reads
                // lifetime access and no count appears.
                textExpires.setText(R.string.lifetime_access)
                textDaysLeft.visibility = View.GONE
            }

        } else {
            rootExpires.visibility = View.GONE
        }
    }

    private fun updateExpirationDisplay(expiresAt: Date?, now: Date) {
        // Licenses never take the renewal branch or the lifetime cutoff: any future date shows its
        // full day count and the expiry message.
        if (expiresAt != null && expiresAt.after(now)) {
            rootExpires.visibility = View.VISIBLE

            val daysLeft: Int = DateUtils.daysBetween(expiresAt, now).toInt()
            showExpirationInfo(expiresAt, daysLeft)

        } else {
            rootExpires.visibility = View.GONE
        }
    }

    private fun onUpgradeClicked() {
        // Opens the same destination as rootUpgrade, but without analytics.
        startActivity(PremiumManager.createUpgradeIntent(this, currentProfile))
    }

    private fun openPhotoDialog() {
        // The delete option is offered only when an avatar URL exists, so position 2 can be picked
        // only in that case.
        val hasAvatar = currentUser.avatarUrl != null

        val items = mutableListOf(
                getString(R.string.choose_photo),
                getString(R.string.take_photo))

        if (hasAvatar) {
            items.add(getString(R.string.delete))
        }

        MaterialDialog.Builder(this)
                .title(R.string.add_profile_photo)
                .items(items)
                .itemsCallback { dialog, itemView, position, itemName ->
                    when (position) {
                        0 -> {
                            // Devices with no gallery handler get a toast instead of an intent
                            // that nothing could open.
                            if (EasyImage.canDeviceHandleGallery(this@ProfileActivity)) {
                                EasyImage.openGallery(this@ProfileActivity, 0)

                            } else {
                                Toast.makeText(this@ProfileActivity, "No gallery app", Toast.LENGTH_SHORT).show()
                            }
                        }
                        1 -> {
                            EasyImage.openCameraForImage(this@ProfileActivity, 0)
                        }
                        2 -> {
                            // Clears the avatar locally, redraws at once and saves in the
                            // background; RESULT_OK tells the caller the profile changed.
                            currentUser.avatarFile = null
                            profileLayout.bindProfile(true, currentUser)
                            currentUser.saveInBackground()
                            setResult(Activity.RESULT_OK)
                        }
                    }
                }
                .negativeText(R.string.cancel)
                .show()
    }

    private fun performLogout() {
        val loadingDialog = DialogFactory.showLoadingDialog(this, getString(R.string.logging_out), false)

        // The loading dialog is dismissed on both success and failure; a failed logout keeps the
        // user on this screen with a snackbar.
        UserSessionManager.logOut()
                .bindToLifecycle(this)
                .subscribe({
                    loadingDialog.dismiss()
                    // On success, the auth screen opens with the intent prepared by
                    // ActivityUtils.clearTask, and this activity finishes.
                    val intent = AuthActivity.createIntent(this, "login reauth")
                    ActivityUtils.clearTask(intent)
                    startActivity(intent)
                    finish()
                }, { e ->
                    loadingDialog.dismiss()
                    Timber.e(e, "Failed to log out")
                    Snackbar.make(rootView, "Unable to log out", Snackbar.LENGTH_LONG).show()
                })
    }

    private fun showRenewalInfo(expiresAt: Date, daysLeft: Int) {
        textExpires.text = resources.getString(R.string.plan_renews_fmt, DateUtils.dateFormat.format(expiresAt))
        textDaysLeft.text = formatDaysLeft(daysLeft)
    }

    private fun showExpirationInfo(expiresAt: Date, daysLeft: Int) {
        textExpires.text = resources.getString(R.string.plan_expires_fmt, DateUtils.dateFormat.format(expiresAt))
        textDaysLeft.text = resources.getString(R.string.days_left_fmt, formatDaysLeft(daysLeft))

        // Seven days or fewer, for example 5, turns the count the lipstick colour; at 8 days it
        // takes the colours of textExpires.
        if (daysLeft <= 7) {
            textDaysLeft.setTextColorRes(R.color.lipstick)
        } else {
            // Copying the colours of textExpires resets a view that an earlier call may have
            // tinted.
            textDaysLeft.setTextColor(textExpires.textColors)
        }
    }

    private fun formatDaysLeft(daysLeft: Int): String {
        // daysLeft is both the plural quantity and the format argument, and the number is prefixed
        // again to the label; for 3 days the result starts with "3 ".
        val label = resources.getQuantityString(R.plurals.days, daysLeft, daysLeft)
        return "$daysLeft $label"
    }

    private fun showLogoutConfirmation() {
        MaterialDialog.Builder(this)
                .title(R.string.logout)
                .content(R.string.logout_confirmation)
                .positiveText(R.string.yes)
                .onPositive { _, _ -> performLogout() }
                .negativeText(R.string.cancel)
                .show()
    }

    private fun uploadPhoto(imageFile: File) {
        val loadingDialog = DialogFactory.showLoadingDialog(this, "Updating image", false)

        // The avatar upload is bound to the lifecycle; success and failure both dismiss the
        // loading dialog before acting.
        SessionManager.uploadAvatar(currentUser, imageFile)
                .bindToLifecycle(this)
                .subscribe({
                    loadingDialog.dismiss()

                    // Removes Glide's photo cache directory before rebinding the avatar, then
                    // RESULT_OK marks the profile as changed for the caller.
                    val file = Glide.getPhotoCacheDir(this)
                    file?.delete()

                    profileLayout.bindProfile(true, currentUser)
                    setResult(Activity.RESULT_OK)

                }, { e ->
                    loadingDialog.dismiss()
                    showPhotoError(e)
                })
    }

    /**
     * Shared by picker errors and upload failures: logs the throwable and shows one short toast.
     */
    private fun showPhotoError(e: Throwable) {
        Timber.e(e)
        Toast.makeText(this, "Unable to add photo", Toast.LENGTH_SHORT).show()
    }

    companion object {

        fun createIntent(context: Context) = Intent(context, ProfileActivity::class.java)

        /**
         * Request code checked in onActivityResult to tell the email screen's result apart.
         */
        private const val REQUEST_CHANGE_EMAIL = 0
    }
}
