/*
 * Read-only view of the Parse "linen_maker" class; LinenModel points to its rows through the maker
 * field.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A fabric maker (reference data).
 */
@ParseClassName("linen_maker")
public class LinenMakerModel extends ParseObject {
    public String getName() {
        return getString("name");
    }
}
