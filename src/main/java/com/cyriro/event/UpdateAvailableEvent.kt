/*
 * Pairs a VersionManifest with a Version and holds nothing else.
 */
package com.cyriro.event

import com.cyriro.update.Version
import com.cyriro.update.VersionManifest

class UpdateAvailableEvent(val manifest: VersionManifest, val version: Version)
