// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): the
// account-wide callbacks.
package nz.mega.sdk;

import java.util.ArrayList;

/**
 * Told about changes to the account's nodes and users.
 */
public interface MegaGlobalListenerInterface {

    /**
     * The SDK's interface has more callbacks than these three, such as onAccountUpdate.
     */
    void onUsersUpdate(MegaApiJava api, ArrayList<MegaUser> users);

    /** Nodes that were added, changed or (isRemoved) removed. */
    void onNodesUpdate(MegaApiJava api, ArrayList<MegaNode> nodes);

    void onReloadNeeded(MegaApiJava api);
}
