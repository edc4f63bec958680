// Stand-in for the host platform's user source description as a client sees it.
package com.garvozo.ignition.common.user;

import java.io.Serializable;

public class UserSourceMeta implements Serializable {

    private final String name;

    public UserSourceMeta(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
