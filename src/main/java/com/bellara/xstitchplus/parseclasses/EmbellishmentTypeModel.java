/*
 * Read-only view of the Parse "embellishment_type" class, exposing only the name field; registered
 * with the other models at startup.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * An embellishment type (reference data).
 */
@ParseClassName("embellishment_type")
public class EmbellishmentTypeModel extends ParseObject {
    public String getName() {
        return getString("name");
    }
}
