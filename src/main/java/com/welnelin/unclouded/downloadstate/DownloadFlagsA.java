/*
 * Declares an empty final class with no fields or methods.
 */
package com.welnelin.unclouded.downloadstate;

public final class DownloadFlagsA {
}
