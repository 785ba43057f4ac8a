package com.bellara.xstitchplus.parseclasses;

/**
 * A picked local image for the add screens' slider. The name "emptyPhoto" marks the add-photo
 * placeholder; callers compare it with ==, so getImageName returns the very String given.
 */
public class SliderImageModel {
    private final String imageName;
    private final String imagePath;

    public SliderImageModel(String imageName, String imagePath) {
        this.imageName = imageName;
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }
}
