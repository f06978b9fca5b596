/*
 * Mutable holder filled field by field; an untouched instance reads zero pages and no protection.
 */
package com.drasanix.docedit

/** What getFileInfo answers about a PDF: its page count, whether it is protected, and each page's size in points. */
class DocInfo {
    var pageNumber: Int = 0
    var editProtect: Boolean = false
    var pages: List<DocPageInfo> = emptyList()

    class DocPageInfo {
        var width: Int = 0
        var height: Int = 0
    }
}
