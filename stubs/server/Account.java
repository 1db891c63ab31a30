/*
 * A plain stand-in for the game's server, which is not rebuilt here: an account.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/** An account and its roles (at most 3). Names and passwords are the client's 6-char keys. */
class Account {
    static final int MAX_ROLES = 3;
    final String name;
    final String password;
    final List<Role> roles = new ArrayList<Role>();

    Account(String name, String password) {
        this.name = name;
        this.password = password;
    }

    Role role(String name) {
        for (Role r : roles) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** The role fields of replies 3, 4 and 6: "|" + id digit + 6-char name, one per role. */
    String roleFields() {
        StringBuilder b = new StringBuilder();
        for (Role r : roles) {
            b.append('|').append(r.id).append(r.name);
        }
        return b.toString();
    }

    /** The smallest role id digit not in use. */
    int freeId() {
        for (int id = 1; ; id++) {
            boolean used = false;
            for (Role r : roles) {
                used |= r.id == id;
            }
            if (!used) {
                return id;
            }
        }
    }
}
