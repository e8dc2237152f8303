package com.cyriro.feature.upgrade

/**
 * Where the upgrade screens were opened from: the onboarding flow, or an upgrade from inside the app.
 */
enum class UpgradeMode {
    ONBOARDING,
    UPGRADE
}
