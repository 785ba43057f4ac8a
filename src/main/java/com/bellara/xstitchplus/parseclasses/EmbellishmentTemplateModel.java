/*
 * Read-only view of the Parse "embellishment_template" class, exposing name, itemNumber, maker and
 * type under the same keys EmbellishmentModel uses.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A catalogue embellishment of a maker (reference data).
 */
@ParseClassName("embellishment_template")
public class EmbellishmentTemplateModel extends ParseObject {
    public String getName() {
        return getString("name");
    }

    public String getItemNumber() {
        return getString("itemNumber");
    }

    public String getMaker() {
        return getString("maker");
    }

    public String getType() {
        return getString("type");
    }
}
