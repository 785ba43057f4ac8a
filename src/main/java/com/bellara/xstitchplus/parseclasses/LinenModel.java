/*
 * Typed wrapper over the Parse "linen" class, reading and putting fields by key. Unlike
 * embellishments, maker is a pointer to a LinenMakerModel row rather than text, and thread count
 * and cut are stored as strings.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A piece of fabric the user owns.
 */
@ParseClassName("linen")
public class LinenModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * Returned as a plain ParseObject; a pointer can come back holding only its id, so its fields
     * may need fetching before they are read.
     */
    public ParseObject getMaker() {
        return getParseObject("maker");
    }

    public void setMaker(LinenMakerModel maker) {
        put("maker", maker);
    }

    public String getThreadCount() {
        return getString("thread_count");
    }

    /**
     * Stored under the snake-case key "thread_count", so queries on it must use that spelling.
     */
    public void setThreadCount(String threadCount) {
        put("thread_count", threadCount);
    }

    public String getCut() {
        return getString("cut");
    }

    public void setCut(String cut) {
        put("cut", cut);
    }

    public String getNotes() {
        return getString("notes");
    }

    public void setNotes(String notes) {
        put("notes", notes);
    }

    public void setThumbnail(ParseFile thumbnail) {
        put("thumbnail", thumbnail);
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }
}
