/*
 * Sorts files so the most recently modified ones come first.
 */
package com.welnotix.offerreader.data

import java.io.File

/** Orders files newest first by last-modified time. */
class FileLastModifiedDescendingComparator : Comparator<File> {
    /**
     * Swapping the arguments reverses the ascending order, and files whose time can't be read
     * report 0 and sort last.
     */
    override fun compare(first: File, second: File): Int = compareValues(second.lastModified(), first.lastModified())
}
