/*
 * Typed wrapper over the Parse "thread_custom" class, using the name, number, maker and fiber keys
 * ThreadModel uses, but kept per user with owner, count and notes. Every field is free text except
 * count.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A thread the user typed in by hand, not from the catalogue.
 */
@ParseClassName("thread_custom")
public class ThreadInventoryCustomModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * Stored under "number", the same key ThreadModel reads for its thread number.
     */
    public String getThreadNumber() {
        return getString("number");
    }

    public void setThreadNumber(String threadNumber) {
        put("number", threadNumber);
    }

    public String getMaker() {
        return getString("maker");
    }

    public void setMaker(String maker) {
        put("maker", maker);
    }

    public String getFiber() {
        return getString("fiber");
    }

    public void setFiber(String fiber) {
        put("fiber", fiber);
    }

    /**
     * Parse's getInt gives 0 when count was never set.
     */
    public int getCount() {
        return getInt("count");
    }

    public void setCount(int count) {
        put("count", count);
    }

    public String getNotes() {
        return getString("notes");
    }

    public void setNotes(String notes) {
        put("notes", notes);
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }
}
