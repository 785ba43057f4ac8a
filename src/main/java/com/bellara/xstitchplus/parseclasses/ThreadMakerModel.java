package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * One maker/thread type pair: a maker with two types has two rows.
 */
@ParseClassName("thread_maker")
public class ThreadMakerModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getThreadType() {
        return getString("thread_type");
    }
}
