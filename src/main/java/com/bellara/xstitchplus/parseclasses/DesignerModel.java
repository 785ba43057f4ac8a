/*
 * Read-only view of the Parse "designer" class, exposing only its name; registered at startup so
 * queries return this type.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A chart designer (reference data).
 */
@ParseClassName("designer")
public class DesignerModel extends ParseObject {
    public String getName() {
        return getString("name");
    }
}
