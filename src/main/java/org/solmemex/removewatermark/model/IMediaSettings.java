/*
 * Callbacks reporting a chosen prefab logo item or logo template.
 */
package org.solmemex.removewatermark.model;

public interface IMediaSettings {
    void onPrefabLogoSelected(GalleryContentModel logo);
    void onLogoTemplateSelected(LOGOSTemplates template);
}
