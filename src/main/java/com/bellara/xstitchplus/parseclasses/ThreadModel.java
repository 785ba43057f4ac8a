package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A catalogue thread of a maker and fiber (reference data).
 */
@ParseClassName("thread")
public class ThreadModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public String getThreadNumber() {
        return getString("number");
    }

    public String getMaker() {
        return getString("maker");
    }

    public String getFiber() {
        return getString("fiber");
    }
}
