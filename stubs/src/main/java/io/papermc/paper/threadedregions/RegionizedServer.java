package io.papermc.paper.threadedregions;

/** Stand-in of Folia's marker class: the stand-in server lets a plug-in load it only when run as Folia. */
public final class RegionizedServer {
}
