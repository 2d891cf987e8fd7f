package com.elvator.thirdapp.plugin.bean;

/**
 * Stand-in for the host's plugin SDK, which can't be had here: what IPlugin.executeTask answers.
 * The plugin answers none.
 */
public class ExeResult {
}
