package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: an item of a plugin's menu.
 */
public class MenuItem {
    private final int id;
    private final String name;

    public MenuItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
