/*
 * Typed wrapper over the Parse "thread_inventory" class: a pointer to a catalogue ThreadModel and
 * a separate string under threadString, with the user's own name copy, count and notes.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A catalogue thread the user owns: name copied from the thread, with count and notes.
 */
@ParseClassName("thread_inventory")
public class ThreadInventoryModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public ThreadModel getThread() {
        // The cast holds because ThreadModel is registered at startup; the pointed-to thread may
        // still need fetching before its fields are read.
        return (ThreadModel) getParseObject("thread");
    }

    public void setThread(ThreadModel thread) {
        put("thread", thread);
    }

    /**
     * Stored as plain text next to the thread pointer, under its own key.
     */
    public void setThreadString(String threadId) {
        put("threadString", threadId);
    }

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
