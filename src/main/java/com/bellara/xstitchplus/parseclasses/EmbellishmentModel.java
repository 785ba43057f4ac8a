/*
 * Typed wrapper over the Parse "embellishment" class: each accessor reads or puts one field by
 * key, with maker and type stored as plain text rather than pointers. The setters change only the
 * local object; nothing reaches the server until it is saved.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A bead, button or other embellishment the user owns; maker and type are plain names.
 */
@ParseClassName("embellishment")
public class EmbellishmentModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getItemNumber() {
        return getString("itemNumber");
    }

    public void setItemNumber(String itemNumber) {
        put("itemNumber", itemNumber);
    }

    public String getMaker() {
        return getString("maker");
    }

    public void setMaker(String maker) {
        put("maker", maker);
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    /**
     * Parse's getInt gives 0 when count was never set, so a missing count reads as zero.
     */
    public int getCount() {
        return getInt("count");
    }

    public void setCount(int count) {
        put("count", count);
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
