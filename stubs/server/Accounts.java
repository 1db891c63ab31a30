/*
 * A plain stand-in for the game's server, which is not rebuilt here: the accounts it keeps.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every account and role made while the server runs. Role names are unique over all accounts. */
class Accounts {
    private final Map<String, Account> byName = new LinkedHashMap<String, Account>();

    Account find(String name) {
        return byName.get(name);
    }

    /** A new account, or null when the name is taken. */
    Account register(String name, String password) {
        if (byName.containsKey(name)) {
            return null;
        }
        Account account = new Account(name, password);
        byName.put(name, account);
        return account;
    }

    /** Every role of every account (RankHandler ranks them). */
    List<Role> roles() {
        List<Role> list = new ArrayList<Role>();
        for (Account a : byName.values()) {
            list.addAll(a.roles);
        }
        return list;
    }

    /** The role of that 6-char name in any account, or null. */
    Role findRole(String name) {
        for (Account a : byName.values()) {
            Role r = a.role(name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
