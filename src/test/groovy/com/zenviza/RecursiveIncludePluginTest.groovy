package com.zenviza

import com.zenviza.example.Start
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals

class RecursiveIncludePluginTest {

    @TempDir
    File temp

    private File root

    private File tree(String... files) {
        root = temp.canonicalFile
        files.each { new File(root, it).with { parentFile.mkdirs(); text = '' } }
        root
    }

    private Map<String, File> included(Map<String, String> properties) {
        def settings = Start.settingsFor(root, properties)
        settings.pluginManager.apply('com.zenviza.recursive-include')
        Start.projects(settings)
    }

    @Test
    void includesEveryFolderWithABuildScript() {
        tree('a/build.gradle', 'a/b/build.gradle.kts', 'c/d/build.gradle', 'e/readme.txt')
        assertEquals([':a': new File(root, 'a'), ':a:b': new File(root, 'a/b'),
                      ':c': new File(root, 'c'), ':c:d': new File(root, 'c/d')], included([:]))
    }

    @Test
    void deniedFoldersAndNestedBuildsAreSkippedWithAllBelowThem() {
        tree('keep/build.gradle', 'out/build.gradle', 'out/x/build.gradle', 'tmp/y/build.gradle',
                'inner/settings.gradle.kts', 'inner/lib/build.gradle')
        assertEquals([':keep'], included(['recursiveInclude.denyDirs': ' out, ,tmp ']).keySet() as List)
    }

    @Test
    void allowRegexMustMatchTheWholePath() {
        tree('libs/core/build.gradle', 'apps/libs/x/build.gradle')
        assertEquals([':libs', ':libs:core'],
                included(['recursiveInclude.allowRegex': ':libs:.*']).keySet().sort())
    }

    @Test
    void missingStartDirIncludesNothing() {
        tree('a/build.gradle')
        // An absent start folder gives an empty map rather than an error.
        assertEquals([:], included(['recursiveInclude.startDir': new File(root, 'absent').path]))
    }

    @Test
    void relativeStartDirIsScannedFromTheRootWithPathsFromTheRoot() {
        tree('a/build.gradle', 'b/c/build.gradle')
        // The relative 'b' is taken against root, so a lies outside the scan; the paths start at
        // :b, counted from the root rather than from b.
        assertEquals([':b', ':b:c'], included(['recursiveInclude.startDir': 'b']).keySet() as List)
    }
}
