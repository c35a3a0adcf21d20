/*
 * Configures a Gradle settings script so that plugin and library versions follow one Helix
 * version. The version is read once through helixVersion and then used in three places: the
 * declared plugin versions, a resolution rule for plugin requests, and the coordinate of the
 * version catalog imported as helix. Plugin repositories are registered in the same
 * pluginManagement block, and RecursiveIncludePlugin is applied at the end.
 */
package com.zenviza

import com.zenviza.plugin.AbstractHelixSettingsPlugin
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.plugin.management.PluginManagementSpec
import org.gradle.plugin.management.PluginResolutionStrategy
import org.gradle.plugin.management.PluginResolveDetails

/**
 * Settings plugin: central Helix version management.
 *
 * Applied to a settings script, it:
 *   - Adds the Gradle plugin portal, Maven Central and the sonatype-snapshots repository
 *     to plugin management
 *   - Pins all com.zenviza.* plugin versions to helixVersion
 *   - Imports helix-versioncatalog so all library versions are available as helix.*
 *   - Applies RecursiveIncludePlugin, making includeProjectsRecursively available
 *     in the same settings script
 */
class HelixSettingsPlugin extends AbstractHelixSettingsPlugin implements Plugin<Settings> {

    @Override
    void apply(Settings settings) {
        // This single value feeds every pinned plugin version and the catalog coordinate, so
        // changing it moves all of them together.
        def ver = helixVersion(settings)

        // Add the plugin repositories (including sonatype-snapshots) via pluginManagement
        // and pin all com.zenviza.* plugin versions (resolutionStrategy).
        settings.pluginManagement { PluginManagementSpec pm ->
            pm.repositories { repoHandler ->
                repoHandler.gradlePluginPortal()
                repoHandler.mavenCentral()
                repoHandler.maven { m ->
                    m.name = 'sonatype-snapshots'
                    m.url  = new URI('https://central.sonatype.com/repository/maven-snapshots/')
                    // Limits this repository to snapshot versions, so lookups for release versions
                    // go only to the plugin portal and Maven Central.
                    m.mavenContent { content -> content.snapshotsOnly() }
                }
            }
            // Declare the versions of the plugin-repos and recursive-include plugins.
            pm.plugins {
                id('com.zenviza.plugin-repos').version(ver)
                id('com.zenviza.recursive-include').version(ver)
            }
            pm.resolutionStrategy { PluginResolutionStrategy rs ->
                rs.eachPlugin { PluginResolveDetails details ->
                    if (details.requested.id.id.startsWith('com.zenviza.')) {
                        // Overrides whatever version the build script requested. For example, a
                        // request for com.zenviza.java at 1.0 with ver 2.3 resolves to 2.3.
                        // Plugins whose ids lack this prefix keep their own versions.
                        details.useVersion(ver)
                    }
                }
            }
        }

        // Import helix-versioncatalog so helix.* is available in all subprojects
        settings.dependencyResolutionManagement {
            versionCatalogs {
                create('helix') {
                    // The catalog is resolved as a Maven artifact at version ver, so it must be
                    // published at that version in a repository the build can reach.
                    from("com.zenviza:helix-versioncatalog:$ver")
                }
            }
        }

        // Auto-propagate HelixSettingsPlugin + RecursiveIncludePlugin (includeProjectsRecursively)
        settings.pluginManager.apply(HelixSettingsPlugin)
        settings.pluginManager.apply(RecursiveIncludePlugin)
    }
}
