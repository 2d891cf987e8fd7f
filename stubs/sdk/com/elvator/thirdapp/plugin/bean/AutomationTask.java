package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: a task that the host's automation
 * hands to IPlugin.executeTask. The plugin reads none of it.
 */
public class AutomationTask {
}
