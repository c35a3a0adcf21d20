/*
 * Base of the Helix settings plugins: gives them the one Helix version that the consuming
 * build sets as the gradle property helixVersion (gradle.properties or -PhelixVersion=).
 */
package com.zenviza.plugin

import org.gradle.api.GradleException
import org.gradle.api.initialization.Settings

abstract class AbstractHelixSettingsPlugin {

    protected String helixVersion(Settings settings) {
        String ver = settings.providers.gradleProperty("helixVersion").orNull
        if (ver == null || ver.isBlank()) {
            throw new GradleException("helix: the gradle property 'helixVersion' is not set; " +
                    "add helixVersion=<version> to gradle.properties or pass -PhelixVersion=<version>")
        }
        return ver
    }
}
