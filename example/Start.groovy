/*
 * Does Gradle's part for the example build: real Gradle classes create the settings of a folder
 * with its gradle.properties (-Pname=value over them); Gradle's ProjectBuilder fixture stands in
 * for the build around them. main applies the plugin by id and prints what the settings hold.
 */
package com.zenviza.example

import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.catalog.DefaultVersionCatalogBuilder
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.plugins.PluginApplicationException
import org.gradle.api.internal.provider.DefaultValueSourceProviderFactory
import org.gradle.api.internal.provider.ValueSourceProviderFactory
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.DefaultGradleProperties
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.resource.UriTextResource
import org.gradle.plugin.management.internal.DefaultPluginRequest
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.use.internal.DefaultPluginId
import org.gradle.testfixtures.ProjectBuilder

import java.nio.file.Files

class Start {

    // Plugin id to requested version, as build scripts would ask.
    static final Map<String, String> REQUESTS = ['com.zenviza.plugin-repos': null,
                                                 'com.zenviza.java': '1.0', 'com.example.other': '2.0']

    static Settings settingsFor(File dir, Map<String, String> commandLineProperties = [:]) {
        def gradle = ProjectBuilder.builder().withProjectDir(dir)
                .withGradleUserHomeDir(Files.createTempDirectory('gradle-home').toFile()).build().gradle
        def services = gradle.services
        def fileProperties = new Properties()
        def propertiesFile = new File(dir, 'gradle.properties')
        if (propertiesFile.exists()) propertiesFile.withInputStream { fileProperties.load(it) }
        def properties = new DefaultGradleProperties(fileProperties, commandLineProperties)
        // The fixture's providers see no gradle properties: hand them the folder's.
        DefaultValueSourceProviderFactory.getDeclaredField('gradleProperties').with {
            accessible = true
            set(services.get(ValueSourceProviderFactory), properties)
        }
        def script = new TextResourceScriptSource(new UriTextResource('settings file', new File(dir, 'settings.gradle'), null))
        def factory = new SettingsFactory(services.get(InstantiatorFactory).decorateLenient(services), services,
                services.get(ScriptHandlerFactory))
        factory.createSettings(gradle, dir, script, properties, gradle.startParameter, gradle.classLoaderScope).settings
    }

    static String resolvedVersion(Settings settings, String id, String requestedVersion) {
        def request = new DefaultPluginRequest(DefaultPluginId.of(id), true, PluginRequestInternal.Origin.OTHER,
                'example', null, requestedVersion, null, null, null)
        settings.pluginManagement.resolutionStrategy.applyTo(request).version
    }

    static String catalogNotation(Settings settings, String name) {
        def builder = settings.dependencyResolutionManagement.versionCatalogs.getByName(name)
        DefaultVersionCatalogBuilder.getDeclaredField('importedCatalog').with { accessible = true; get(builder) }.notation.toString()
    }

    // Included project paths with their dirs, root left out.
    static Map<String, File> projects(Settings settings) {
        def all = [:]
        def walk
        walk = { ProjectDescriptor d -> d.children.each { all[it.path] = it.projectDir; walk(it) } }
        walk(settings.rootProject)
        all
    }

    static void main(String[] args) {
        def commandLine = args.findAll { it.startsWith('-P') }.collectEntries { it.substring(2).split('=', 2) as List }
        def settings = settingsFor(new File('example').canonicalFile, commandLine)
        try {
            settings.pluginManager.apply('com.zenviza.plugin-repos')
        } catch (PluginApplicationException e) {
            System.err.println(e.cause.message)
            System.exit(1)
        }
        settings.pluginManagement.repositories.each { println "plugin repository ${it.name}: ${it.url}" }
        REQUESTS.each { id, version -> println "plugin ${id} requested at ${version ?: "no version"}: ${resolvedVersion(settings, id, version)}" }
        println "catalog helix: ${catalogNotation(settings, 'helix')}"
        projects(settings).each { path, dir -> println "project ${path}: ${dir}" }
    }
}
