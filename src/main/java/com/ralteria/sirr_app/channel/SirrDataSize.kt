package com.ralteria.sirr_app.channel

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * Sums the bytes of the regular files under the given roots. Symlinks are
 * neither followed nor counted, and each absolute path is counted once.
 */
internal object SirrDataSize {

    /** The app's private data dir and its external cache dir, when present. */
    fun roots(context: Context): List<File> =
        listOfNotNull(context.dataDir, context.externalCacheDir)

    fun bytes(roots: List<File>): Long {
        // Shared across all roots, so a path reached under two overlapping roots counts once.
        val counted = HashSet<String>()
        return roots.sumOf { walk(counted, it) }
    }

    private fun walk(counted: HashSet<String>, file: File): Long {
        val path = file.toPath()
        // Checked first so a link to a directory is never walked.
        if (Files.isSymbolicLink(path)) return 0L

        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            // listFiles() gives null for an unreadable directory or an I/O error; that counts as
            // 0.
            return file.listFiles()?.sumOf { walk(counted, it) } ?: 0L
        }

        // Pipes, sockets and device files are skipped.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return 0L

        return if (counted.add(file.absolutePath)) file.length() else 0L
    }
}
