/*
 * Base for the screens reached from the side navigation drawer. onPostCreate looks up the drawer
 * and navigation view, adapts one entry's title and the header logo to the subject-focus
 * preference, and sets the new-item markers and the checked entry. It then installs the item
 * listener. setupView registers the activity on the event bus so that account, reset and
 * unread-count events keep the sign-in entry, the markers and the toolbar badge current; onDestroy
 * unregisters it. Switching between the three main screens starts the target and finishes the
 * current one.
 */
package com.cyriro.base

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.cyriro.App
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.cache.AppUser
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.NavigationResetEvent
import com.cyriro.event.NavigationSignInEvent
import com.cyriro.event.NavigationSignUpEvent
import com.cyriro.event.UnreadCountEvent
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.SupportManager
import com.lanvivex.badge.Badge
import com.lanvivex.badge.BadgeFactory
import org.greenrobot.eventbus.Subscribe

abstract class DrawerActivity : BaseActivity() {

  private lateinit var navigationView: NavigationView
  private lateinit var drawerLayout: DrawerLayout

  private var navBadge: Badge? = null

  private fun closeDrawerLayout() {
    drawerLayout.closeDrawer(GravityCompat.START)
  }

  private fun openExamReadiness() {
    if (this !is ExamReadinessActivity) {
      startActivity(ExamReadinessActivity.createIntent(this))
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
  }

  private fun openDashboard() {
    if (this !is DashboardActivity) {
      startActivity(DashboardActivity.createIntent(this))
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
  }

  private fun openPractice() {
    if (this !is PracticeActivity) {
      // The free-tier flag is read at navigation time and passed in the intent.
      val isFreeVersion = PremiumManager.status == PremiumStatus.FREE
      startActivity(PracticeActivity.createIntent(this, isFreeVersion))
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
  }

  private fun openSettings() {
    // Unlike the three main screens, settings opens over this activity, and the listener does not
    // finish the current screen.
    startActivity(Intent(this@DrawerActivity, SettingsActivity::class.java))
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
  }

  override fun onBackPressed() {
    // drawerLayout is assigned in onPostCreate, so this relies on that having already run.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      closeDrawerLayout()
    } else {
      super.onBackPressed()
    }
  }

  protected fun openDrawer() {
    drawerLayout.openDrawer(GravityCompat.START)
  }

  override fun setupView(view: View, savedInstanceState: Bundle?) {
    EventBusHelper.register(this)
  }

  override fun onDestroy() {
    EventBusHelper.unregister(this)
    super.onDestroy()
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)

    // This runs after onCreate has set the content view, so both ids must be present in each
    // subclass's layout; until then the drawer fields are uninitialized.
    navigationView = findViewById(R.id.navigationView)
    drawerLayout = findViewById(R.id.drawerLayout)

    val navExamReadiness = navigationView.menu.findItem(R.id.nav_exam_readiness)

    navExamReadiness?.let {
      it.title =
          getString(if (App.component.preferences.isSubjectFocus) R.string.nav_subject_focus else R.string.nav_exam_readiness)
    }

    // Header index 0 is expected to hold both logos; the one that does not match the subject-focus
    // setting is hidden.
    with(navigationView.getHeaderView(0) as ViewGroup) {
      if (App.component.preferences.isSubjectFocus) {
        findViewById<View>(R.id.logo).visibility = View.GONE
      } else {
        findViewById<View>(R.id.logoPartnership).visibility = View.GONE
      }

      updateLoginMenuItem(currentUser)
    }

    navigationView.setNavigationItemSelectedListener(
        object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                closeDrawerLayout()
                return when (item.itemId) {
                    R.id.nav_help -> {
                        SupportManager.showHelpCenter()
                        true
                    }

                    R.id.nav_exam_readiness -> {
                        openExamReadiness()
                        // The current screen is finished only when a different screen was started,
                        // so switching replaces it instead of stacking it; choosing the current
                        // screen just closes the drawer.
                        if (this@DrawerActivity !is ExamReadinessActivity) {
                            this@DrawerActivity.finish()
                        }
                        true
                    }

                    R.id.nav_dashboard -> {
                        openDashboard()
                        if (this@DrawerActivity !is DashboardActivity) {
                            this@DrawerActivity.finish()
                        }
                        true
                    }

                    R.id.nav_practice -> {
                        openPractice()
                        if (this@DrawerActivity !is PracticeActivity) {
                            this@DrawerActivity.finish()
                        }
                        true
                    }

                    R.id.nav_settings -> {
                        openSettings()
                        true
                    }

                    R.id.nav_login_create_account -> {
                        closeDrawerLayout()
                        val intent = ProfileActivity.createIntent(this@DrawerActivity)
                        startActivity(intent)
                        true
                    }
                    else -> false
                }
            }
        }
    )

        // Each call toggles the item's action view. For example, 3 unread support messages show
        // the help marker and 0 hides it. Practice shows its marker only when its new flag is off
        // and the user is not on the free tier.
        setActionViewVisible(SupportManager.getUnreadCount() > 0, R.id.nav_help)
        setActionViewVisible(prefs.showNewResetSetting, R.id.nav_settings)
        setActionViewVisible(prefs.showExamReadinessNewInNav, R.id.nav_exam_readiness)
        setActionViewVisible(prefs.showPracticeNewInNav.not() && PremiumManager.status != PremiumStatus.FREE, R.id.nav_practice)

    // Every concrete subclass must be one of these three screens; otherwise the activity crashes
    // here after creation.
    when (this) {
      is DashboardActivity -> navigationView.setCheckedItem(R.id.nav_dashboard)
      is PracticeActivity -> navigationView.setCheckedItem(R.id.nav_practice)
      is ExamReadinessActivity -> navigationView.setCheckedItem(R.id.nav_exam_readiness)
      else -> throw IllegalStateException("you need to add the activity's selected icon here")
    }
  }

  @Subscribe
  fun onEvent(event: AccountChangedEvent) {
    updateLoginMenuItem(currentUser)
  }

  @Subscribe
  fun onNavigationSignInEvent(event: NavigationSignInEvent) {
    updateLoginMenuItem(currentUser)
  }

  @Subscribe
  fun onNavigationSignUpEvent(event: NavigationSignUpEvent) {
    updateLoginMenuItem(currentUser)
  }

  @Subscribe
  fun onEvent(event: NavigationResetEvent) {
    // Hides the settings marker when a reset event arrives, regardless of
    // prefs.showNewResetSetting.
    setActionViewVisible(false, R.id.nav_settings)
  }

  @Subscribe
  fun onEvent(event: UnreadCountEvent) {
    // This uses the same count rule as onPostCreate: any positive count shows the help marker and,
    // once setupToolbar has created it, the toolbar badge.
    val count = event.count

    // Help item in the drawer menu
    setActionViewVisible(count > 0, R.id.nav_help)

    // Badge on the toolbar's navigation icon
    navBadge?.show(count > 0)
  }

  protected fun setupToolbar(toolbar: Toolbar) {
    // Create a badge for the toolbar's navigation icon
    val badgeIndicator = BadgeFactory.create(this, R.drawable.ic_menu_white_24dp)
    toolbar.navigationIcon = badgeIndicator.drawable()
    // Kept so that UnreadCountEvent can update the badge later; before this runs, events only
    // update the drawer menu.
    navBadge = badgeIndicator.badge()
    badgeIndicator.badge().show(SupportManager.getUnreadCount() > 0)
    badgeIndicator.badge().setColor(ContextCompat.getColor(this, R.color.booger))
  }

  /**
   * The item must exist in the menu and have an action view, because neither is null-checked.
   */
  protected fun setActionViewVisible(visible: Boolean, menuItemId: Int) {
    val item = navigationView.menu.findItem(menuItemId)
    val v = item.actionView
    v.visibility = if (visible) View.VISIBLE else View.GONE
  }

  private fun updateLoginMenuItem(user: AppUser?) {
    // The entry is visible only when no user is given; every caller passes currentUser.
    navigationView.menu.findItem(R.id.nav_login_create_account).isVisible = user == null
  }
}
