// Stand-in for the Live SDK for Android (never published to Maven): what an upload does when the name is taken.
package com.microsoft.live;

/**
 * What an upload does about a file of the same name: the value of the overwrite query parameter.
 */
public enum OverwriteOption {
    /**
     * Only DoNotOverwrite here; the Live SDK also has Overwrite and Rename.
     */
    DoNotOverwrite("false");

    final String queryValue;

    OverwriteOption(String queryValue) {
        this.queryValue = queryValue;
    }
}
