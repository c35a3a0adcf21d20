package com.zenviza

import com.zenviza.example.Start
import org.gradle.api.internal.plugins.PluginApplicationException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class HelixSettingsPluginTest {

    @TempDir
    File temp

    @Test
    void pinsPluginsCreatesCatalogAndIncludesProjects() {
        def root = temp.canonicalFile
        new File(root, 'gradle.properties').text = 'helixVersion=1.2.3\n'
        new File(root, 'app').mkdirs()
        new File(root, 'app/build.gradle').text = ''
        def settings = Start.settingsFor(root)

        settings.pluginManager.apply('com.zenviza.plugin-repos')

        assertEquals(['Gradle Central Plugin Repository': 'https://plugins.gradle.org/m2',
                      MavenRepo: 'https://repo.maven.apache.org/maven2/',
                      'sonatype-snapshots': 'https://central.sonatype.com/repository/maven-snapshots/'],
                settings.pluginManagement.repositories.collectEntries { [(it.name): it.url.toString()] })
        assertEquals('1.2.3', Start.resolvedVersion(settings, 'com.zenviza.recursive-include', null))
        assertEquals('1.2.3', Start.resolvedVersion(settings, 'com.zenviza.java', '1.0'))
        assertEquals('2.0', Start.resolvedVersion(settings, 'com.example.other', '2.0'))
        assertEquals('com.zenviza:helix-versioncatalog:1.2.3', Start.catalogNotation(settings, 'helix'))
        assertEquals([':app': new File(root, 'app')], Start.projects(settings))
    }

    @Test
    void missingOrBlankHelixVersionStopsTheBuild() {
        [[:], [helixVersion: ' ']].each { commandLine ->
            def e = assertThrows(PluginApplicationException) {
                Start.settingsFor(temp.canonicalFile, commandLine).pluginManager.apply(HelixSettingsPlugin)
            }
            assertTrue(e.cause.message.contains("'helixVersion' is not set"), e.cause.message)
        }
    }
}
