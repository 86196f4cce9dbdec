/*
 * Declares an empty final class that holds no state or behaviour.
 */
package com.welnelin.unclouded.downloadstate;

public final class DownloadFlagsB {
}
