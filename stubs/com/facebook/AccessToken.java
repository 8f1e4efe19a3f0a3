// Stand-in for Facebook's access token: the current one is set by a finished login screen.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    /**
     * Kept only in memory here, while Facebook's SDK keeps the current token across launches.
     */
    private static AccessToken current;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Iterable<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<>();
        for (String permission : permissions) {
            this.permissions.add(permission);
        }
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
