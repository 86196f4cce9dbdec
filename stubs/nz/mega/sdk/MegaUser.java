// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): a
// contact, as global listeners receive it.
package nz.mega.sdk;

/**
 * A MEGA user; the stand-in reports none.
 */
public class MegaUser {
}
