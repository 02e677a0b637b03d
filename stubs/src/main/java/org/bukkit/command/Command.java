package org.bukkit.command;

/** Stand-in of the server API: a command the plug-in owns; the plug-in reads nothing from it. */
public class Command {
}
