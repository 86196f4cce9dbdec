// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): a
// contact, as global listeners receive it.
package nz.mega.sdk;

/**
 * A MEGA user, known by email.
 */
public class MegaUser {

    private final String email;

    MegaUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
