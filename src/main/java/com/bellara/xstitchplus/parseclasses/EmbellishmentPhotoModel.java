package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * A photo of an embellishment; parentItem points to the embellishment.
 */
@ParseClassName("photos_embellishment")
public class EmbellishmentPhotoModel extends ParseObject {
    public void setPhoto(ParseFile photo) {
        put("photo", photo);
    }

    public void setParentItem(ParseObject parent) {
        put("parentItem", parent);
    }
}
