/*
 * Holds five string properties of a module entry, each with a getter and setter. Nothing is
 * checked, copied or given a default, so every property stays null until its setter runs.
 */
package com.syronix.android.moji.module;

public class ModuleSettings {

    private String name;
    private String title;
    private String path;
    private String label;
    private String extra;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
