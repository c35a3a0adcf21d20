/*
 * Scans a directory tree at settings time and includes every directory holding a build script as a
 * Gradle subproject. apply reads three optional Gradle properties (start directory, project-path
 * regex, denied directory names) and passes them to includeProjectsRecursively, which walks
 * depth-first. Each project path comes from the directory's location relative to the settings
 * root.
 */
package com.zenviza

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logging

class RecursiveIncludePlugin implements Plugin<Settings> {

    private static final logger = Logging.getLogger(RecursiveIncludePlugin)

    @Override
    void apply(Settings settings) {
        String startDirProp  = settings.providers.gradleProperty("recursiveInclude.startDir").orNull
        String allowRegex    = settings.providers.gradleProperty("recursiveInclude.allowRegex").orNull
        String denyDirsProp  = settings.providers.gradleProperty("recursiveInclude.denyDirs").orNull

        // A missing or blank property falls back to the settings root.
        File startDir = (startDirProp != null && !startDirProp.isBlank())
                ? settings.rootDir.toPath().resolve(startDirProp).toFile().canonicalFile
                : settings.rootDir.canonicalFile

        // Entries are bare directory names matched at any depth, so " a, ,b " gives {"a", "b"}.
        Set denyDirs = (denyDirsProp != null && !denyDirsProp.isBlank())
                ? denyDirsProp.split(",")*.trim().findAll { !it.isBlank() } as Set
                : [] as Set

        // Only a warning is logged, so the build goes on with no projects added.
        if (!startDir.exists()) {
            logger.warn("recursive-include: start directory does not exist: ${startDir}")
            return
        }

        logger.debug("recursive-include: scanning from: ${startDir}")
        includeProjectsRecursively(settings, startDir, allowRegex, denyDirs)
    }

    void includeProjectsRecursively(Settings settings, File dir,
                                    String allowRegex, Set<String> denyDirs) {
        // Returning early skips the recursive call at the closure's end, so a denied or
        // nested-build directory's whole subtree is skipped.
        dir.eachDir { sub ->
            if (sub.name in denyDirs) return

            // Исключаем полноценные includedBuilds (если они внутри — мы их вообще не хотим)
            if (new File(sub, "settings.gradle").exists() || new File(sub, "settings.gradle.kts").exists()) {
                logger.info("recursive-include: skipping includedBuild ${sub.name}")
                return
            }

            // Подпроект = наличие build.gradle(.kts)
            def hasBuild = new File(sub, "build.gradle").exists() || new File(sub, "build.gradle.kts").exists()
            if (hasBuild) {
                // With root /repo, the directory /repo/libs/core becomes "libs/core", then
                // ":libs:core".
                def relativePath = sub.path - settings.rootDir.path
                relativePath = relativePath.replaceAll('^[/\\\\]', '')

                def projectPath = ":" + relativePath.replace(File.separator, ":")

                // ==~ needs the whole path to match: ":libs:.*" admits ":libs:core" but not
                // ":apps:libs:x".
                if (allowRegex == null || (projectPath ==~ allowRegex)) {
                    logger.info("recursive-include: including project ${projectPath}")
                    settings.include(projectPath)
                    settings.project(projectPath).projectDir = sub
                } else {
                    logger.info("recursive-include: skipped by allowRegex: ${projectPath}")
                }
            }

            // Продолжаем обход независимо от того, включили или нет
            includeProjectsRecursively(settings, sub, allowRegex, denyDirs)
        }
    }
}
